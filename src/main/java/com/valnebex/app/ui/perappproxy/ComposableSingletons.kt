/*
 * Three top-level composable lambdas draw the per-app proxy top-bar icons, each pairing a drawable
 * with a localized content description for screen readers. Being top-level vals, each is one
 * shared instance.
 */
package com.valnebex.app.ui.perappproxy

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.valnebex.app.R

/**
 * Shared top-bar icons for the per-app proxy screen ([R.drawable.ic_search_24dp],
 * [R.drawable.ic_more_vert_24dp], [R.drawable.ic_about_24dp]).
 */
val searchIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_search_24dp),
        contentDescription = stringResource(R.string.acc_search),
    )
}
/**
 * Without a tint argument, Icon uses the ambient content color.
 */
val moreIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_more_vert_24dp),
        contentDescription = stringResource(R.string.acc_more),
    )
}
/**
 * The explicit onSurfaceVariant tint makes this icon more muted than the search and more icons.
 */
val aboutIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_about_24dp),
        contentDescription = stringResource(R.string.acc_per_app_proxy_information),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
