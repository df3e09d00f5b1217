package com.valnebex.app.ui.perappproxy

import com.valnebex.app.R

/**
 * Overflow-menu actions for the per-app proxy screen. Each action carries the string
 * resource id for its menu label.
 */
enum class PerAppMenuAction(val labelRes: Int) {
    /**
     * Menu entries follow the order of these constants.
     */
    SelectAll(R.string.menu_item_select_all),
    InvertSelection(R.string.menu_item_invert_selection),
    SelectProxyApps(R.string.menu_item_select_proxy_app),
    /**
     * Import and export load and save the app selection. They sit next to the selection actions
     * and use the same labelRes lookup.
     */
    ImportSelection(R.string.menu_item_import_proxy_app),
    ExportSelection(R.string.menu_item_export_proxy_app),
}
