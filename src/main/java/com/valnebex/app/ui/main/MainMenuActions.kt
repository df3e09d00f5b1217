package com.valnebex.app.ui.main

import com.valnebex.app.R
import com.valnebex.app.enums.EConfigType

/** Drawer destinations, in the order the drawer does not rely on (it lists them itself). */
enum class MainDestination(val labelRes: Int, val iconRes: Int) {
    UserAccount(R.string.title_user_account, R.drawable.ic_round_people_alt_24),
    Diagnostics(R.string.title_network_diagnostics, R.drawable.ic_fab_check),
    SupportChat(R.string.title_support_chat, R.drawable.ic_round_send_24),
    Subscriptions(R.string.title_sub_setting, R.drawable.ic_refresh_24dp),
    PerAppProxy(R.string.title_pref_per_app_proxy, R.drawable.ic_share_24dp),
    Routing(R.string.routing_settings_rule_title, R.drawable.ic_routing_24dp),
    UserAssets(R.string.title_user_asset_setting, R.drawable.ic_file_24dp),
    Settings(R.string.title_settings, R.drawable.ic_more_24dp),
    Logcat(R.string.title_logcat, R.drawable.ic_copy),
    BackupRestore(R.string.title_configuration_backup_restore, R.drawable.ic_restore_24dp),
    About(R.string.title_about, R.drawable.ic_about_24dp),
}

/** Actions offered for one server; complex (custom JSON) profiles have no share link. */
enum class ServerMenuAction(val labelRes: Int, val supportsComplexProfiles: Boolean) {
    /**
     * The Boolean is supportsComplexProfiles. The QR and clipboard shares are the two set to
     * false, because they need a share link.
     */
    ShareQRCode(R.string.share_method_qrcode, false),
    ShareClipboard(R.string.share_method_clipboard, false),
    ShareFullContent(R.string.share_method_full_content, true),
    Edit(R.string.acc_edit, true),
    Delete(R.string.acc_delete, true);

    /**
     * Edit and Delete are the only entries outside this set, so a new share method has to be added
     * here as well.
     */
    fun isShareAction(): Boolean = this == ShareQRCode || this == ShareClipboard || this == ShareFullContent
}

/** The add icon's menu: each entry sends its [action]. */
enum class ImportMenuAction(val labelRes: Int, val action: MainAction) {
    ImportQRcode(R.string.menu_item_import_config_qrcode, MainAction.ImportQRcode),
    ImportClipboard(R.string.menu_item_import_config_clipboard, MainAction.ImportClipboard),
    ImportLocal(R.string.menu_item_import_config_local, MainAction.ImportConfigLocal),
    /**
     * The VLESS type is sent as its ordinal, so reordering EConfigType changes the value this
     * entry sends.
     */
    ImportManuallyVless(R.string.menu_item_import_config_manually_vless, MainAction.ImportManually(EConfigType.VLESS.ordinal)),
}

/** The more icon's menu. */
enum class MainMoreMenuAction(val labelRes: Int) {
    /**
     * moreMenuAction in MainScreen maps these entries with an exhaustive when, so a new entry
     * fails to compile until it is mapped there.
     */
    UpdateSubscriptions(R.string.title_sub_update),
    TestAllServers(R.string.title_tcp_ping_all_server),
    TestRealAllServers(R.string.title_real_ping_all_server),
    SortByTestResults(R.string.title_sort_by_test_results),
    RemoveDuplicateServers(R.string.title_del_duplicate_config),
    RemoveInvalidServers(R.string.title_del_invalid_config),
    RemoveAllServers(R.string.title_del_all_config),
    ExportAll(R.string.title_export_all),
}
