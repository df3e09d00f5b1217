/*
 * Holds three reusable composable lambdas. Each one draws a drawable as a Material 3 Icon and
 * gives it a string resource as its accessibility description.
 */
package com.valnebex.app.ui.routing

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.valnebex.app.R

/**
 * Each val keeps a single lambda for the object's lifetime, so the same content can be passed on
 * every recomposition. Resources are resolved only when the lambda runs inside a composition.
 */
internal object ComposableSingletonsRoutingEditActivity {
    // Delete action icon
    val deleteIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_delete_24dp),
            contentDescription = stringResource(R.string.acc_delete)
        )
    }

    // Save action icon
    val saveIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_fab_check),
            contentDescription = stringResource(R.string.acc_save)
        )
    }

    // File chooser icon
    val fileChooserIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_search_24dp),
            contentDescription = stringResource(R.string.title_file_chooser)
        )
    }
}
