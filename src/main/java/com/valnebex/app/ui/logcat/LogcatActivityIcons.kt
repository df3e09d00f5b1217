/*
 * Composable icons for the logcat screen's actions, each drawing a drawable resource through a
 * Material3 Icon and taking its accessibility label from a string resource, so the label follows
 * the app's locale.
 */
package com.valnebex.app.ui.logcat

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.valnebex.app.R

/**
 * آیکون‌های عملیات LogcatActivity.
 */
@Composable
fun SearchIcon() = Icon(
    painter = painterResource(R.drawable.ic_search_24dp),
    contentDescription = stringResource(R.string.acc_search)
)

@Composable
fun CopyIcon() = Icon(
    painter = painterResource(R.drawable.ic_copy),
    contentDescription = stringResource(R.string.acc_copy_log)
)

/**
 * Shows the share drawable with the share-log label.
 */
@Composable
fun ShareIcon() = Icon(
    painter = painterResource(R.drawable.ic_share_24dp),
    contentDescription = stringResource(R.string.acc_share_log)
)

/**
 * Shows the delete drawable with the clear-log label.
 */
@Composable
fun ClearLogIcon() = Icon(
    painter = painterResource(R.drawable.ic_delete_24dp),
    contentDescription = stringResource(R.string.acc_clear_log)
)

/**
 * Draws the restore drawable but is labelled as refresh.
 */
@Composable
fun RefreshIcon() = Icon(
    painter = painterResource(R.drawable.ic_restore_24dp),
    contentDescription = stringResource(R.string.acc_refresh)
)
