/*
 * Lists where backups can go, each paired with a string resource label.
 */
package com.valnebex.app.ui.backup

import androidx.annotation.StringRes
import com.valnebex.app.R

enum class BackupLocation(@StringRes val labelRes: Int) {
    Local(R.string.backup_location_local),
    WebDav(R.string.backup_location_webdav),
}
