/*
 * Defines the closed set of action values, using singleton data objects for actions without
 * arguments and data classes for actions that carry a value such as a guid, query, group id, url
 * or flag.
 */
package com.valnebex.app.ui.main

import com.valnebex.app.dto.entities.ProfileItem

/**
 * Because the interface is sealed, a when over MainAction with no else branch must list every case
 * below, so adding a case makes each such when fail to compile until it handles it.
 */
sealed interface MainAction {
    /**
     * A data object has a single instance, and its toString prints just its name, here Initialize.
     */
    data object Initialize : MainAction
    data object ToggleService : MainAction
    data object SmartConnect : MainAction
    data object RestartService : MainAction
    /**
     * Data classes compare by their fields, so SelectSmartTarget("a") equals another
     * SelectSmartTarget("a").
     */
    data class SelectSmartTarget(val target: String) : MainAction
    data class Search(val query: String) : MainAction
    data class SelectGroup(val groupId: String) : MainAction
    data object LocateSelectedServer : MainAction
    data object LocateHandled : MainAction
    data class SelectServer(val guid: String) : MainAction
    data object CancelTesting : MainAction
    data object TestCurrentServer : MainAction
    data object TestAllServers : MainAction
    data object TestRealAllServers : MainAction
    data object SortByTestResults : MainAction
    data object RemoveDuplicateServers : MainAction
    data object RemoveInvalidServers : MainAction
    data object RemoveAllServers : MainAction
    data object RefreshLocations : MainAction
    data object RefreshGroups : MainAction
    data object DismissSmartError : MainAction
    data class SetSpeedtestEnabled(val enabled: Boolean) : MainAction
    data object ConsumeNeedLogin : MainAction
    data class ImportManually(val type: Int) : MainAction
    data object ImportQRcode : MainAction
    data object ImportClipboard : MainAction
    data object ImportConfigLocal : MainAction
    data class ImportBatchConfig(val configText: String) : MainAction
    data class ShareQRCode(val guid: String) : MainAction
    data class ShareClipboard(val guid: String) : MainAction
    data class ShareFullContent(val guid: String) : MainAction
    data class RemoveServer(val guid: String) : MainAction
    /**
     * Unlike the other guid-only server actions, this one also carries a full ProfileItem.
     */
    data class EditServer(val guid: String, val profile: ProfileItem) : MainAction
    data object DismissQRCodeDialog : MainAction
    data object ExportAll : MainAction
    data object UpdateSubscriptions : MainAction
    data class UpdateGroupSubscription(val groupId: String) : MainAction
    data class OpenSubscriptionLink(val url: String) : MainAction
}
