/*
 * Supplies the top bar's icon composables as stored, shared lambdas, so the same instances are
 * passed on each recomposition. Five are keyed, untracked ComposableLambda instances that take
 * their descriptions from string resources. The notifications icon is a plain composable lambda
 * with a BoxScope receiver. No icon here sets a size, so Icon's own default sizing applies.
 */
package com.valnebex.app.ui.main

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.valnebex.app.R

// Shared, untracked icon lambdas for the top bar, created once with fixed keys.
internal object ComposableSingletonsMainTopBarKt {

    val backArrowIcon: @Composable () -> Unit =
        composableLambdaInstance(523693768, false) @Composable {
            Icon(
                painter = painterResource(R.drawable.ic_arrow_back_24dp),
                contentDescription = stringResource(R.string.acc_back),
            )
        } as @Composable () -> Unit

    val menuIcon: @Composable () -> Unit =
        composableLambdaInstance(1197977937, false) @Composable {
            Icon(
                painter = painterResource(R.drawable.ic_menu_24dp),
                contentDescription = stringResource(R.string.acc_open_menu),
            )
        } as @Composable () -> Unit

    val notificationsIcon: @Composable BoxScope.() -> Unit =
        {
            Icon(
                painter = painterResource(R.drawable.ic_notifications_24dp),
                contentDescription = "اطلاعیه\u200cها",
            )
        }

    val searchIcon: @Composable () -> Unit =
        composableLambdaInstance(958897480, false) @Composable {
            Icon(
                painter = painterResource(R.drawable.ic_search_24dp),
                contentDescription = stringResource(R.string.acc_search),
            )
        } as @Composable () -> Unit

    val addIcon: @Composable () -> Unit =
        composableLambdaInstance(819998228, false) @Composable {
            Icon(
                painter = painterResource(R.drawable.ic_add_24dp),
                contentDescription = stringResource(R.string.acc_add),
            )
        } as @Composable () -> Unit

    /**
     * This uses the same drawable and description as the server pager's moreVertIcon, but it has
     * its own key and no size modifier, so the two are separate instances.
     */
    val moreVertIcon: @Composable () -> Unit =
        composableLambdaInstance(-279293059, false) @Composable {
            Icon(
                painter = painterResource(R.drawable.ic_more_vert_24dp),
                contentDescription = stringResource(R.string.acc_more),
            )
        } as @Composable () -> Unit
}
