/*
 * Holds four icon composables for the server pager. Each is built once as a stored
 * ComposableLambda and reused on every read, so callers pass the same instance on each
 * recomposition instead of a new lambda. Each draws a vector icon with a localized content
 * description from string resources. They share no state and need no call order.
 */
package com.valnebex.app.ui.main

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.valnebex.app.R

// Shared, untracked icon lambdas for the server pager, created once with fixed keys.
internal object ComposableSingletonsMainServerPagerKt {

    /**
     * The integer key identifies this lambda to the Compose runtime, and false turns off tracking
     * because the body reads no changing outside state. The cast only restores the plain function
     * type.
     */
    val moreVertIcon: @Composable () -> Unit =
        composableLambdaInstance(-1998343171, false) @Composable {
            // Modifier.size(24.dp) sets the size explicitly, as every icon in this object does.
            Icon(
                painter = painterResource(R.drawable.ic_more_vert_24dp),
                contentDescription = stringResource(R.string.acc_more),
                modifier = Modifier.size(24.dp),
            )
        } as @Composable () -> Unit

    val shareIcon: @Composable () -> Unit =
        composableLambdaInstance(1099809876, false) @Composable {
            Icon(
                painter = painterResource(R.drawable.ic_share_24dp),
                contentDescription = stringResource(R.string.title_configuration_share),
                modifier = Modifier.size(24.dp),
            )
        } as @Composable () -> Unit

    val editIcon: @Composable () -> Unit =
        composableLambdaInstance(-916271491, false) @Composable {
            Icon(
                painter = painterResource(R.drawable.ic_edit_24dp),
                contentDescription = stringResource(R.string.acc_edit),
                modifier = Modifier.size(24.dp),
            )
        } as @Composable () -> Unit

    val deleteIcon: @Composable () -> Unit =
        composableLambdaInstance(-45449892, false) @Composable {
            Icon(
                painter = painterResource(R.drawable.ic_delete_24dp),
                contentDescription = stringResource(R.string.acc_delete),
                modifier = Modifier.size(24.dp),
            )
        } as @Composable () -> Unit
}
