package com.valnebex.app.ui.main

import com.valnebex.app.dto.GroupMapItem
import com.valnebex.app.dto.LocateTarget
import com.valnebex.app.dto.entities.ProfileItem
import com.valnebex.app.dto.entities.SubscriptionUsageInfo
import com.valnebex.app.handler.SmartConnectionManager
import com.valnebex.app.handler.SmartServerSelector

/** Everything the main screen shows. */
data class HomeUiState(
    /** Tabs: "all" (id "") then one per subscription. */
    val groups: List<GroupMapItem> = emptyList(),
    val usageInfo: Map<String, SubscriptionUsageInfo> = emptyMap(),
    val selectedGroupId: String = "",
    val selectedGuid: String? = null,
    val searchQuery: String = "",
    /** All servers matching the search, guid → profile. */
    val serversFiltered: List<Pair<String, ProfileItem>> = emptyList(),
    val locateTarget: LocateTarget? = null,
    val isRunning: Boolean = false,
    val isConnecting: Boolean = false,
    val isTesting: Boolean = false,
    /** The bottom bar's text. */
    val statusText: String = "",
    val smartTarget: String = SmartConnectionManager.TARGET_AUTO,
    val smartStage: SmartConnectionManager.SmartConnectStage = SmartConnectionManager.SmartConnectStage.IDLE,
    val smartResult: String? = null,
    val smartError: String? = null,
    val speedtestEnabled: Boolean = false,
    val locationGroups: List<SmartServerSelector.LocationGroup> = emptyList(),
    /** Remarks of the main servers, for the picker's details and a pinned target's name. */
    val mainServerNames: Map<String, String> = emptyMap(),
    val needLogin: Boolean = false,
    /** A connect ended in FreeExhausted: open the free tier screen once. */
    val openFreeTier: Boolean = false,
    /** The share link shown as a QR code, or null when that dialog is closed. */
    val qrCodeContent: String? = null,
)

/** One page of the server list. */
data class ServerGroupUiState(val rows: List<ServerRowUiModel> = emptyList())

/**
 * testDelayMillis follows the rule sortedByDelay and invalidGuids use. A positive value is a reply
 * time in milliseconds, 0 (or no entry in their delay map) means untested, and a negative value
 * means the test failed.
 */
data class ServerRowUiModel(
    val guid: String,
    val profile: ProfileItem,
    val remarks: String,
    val statistics: String,
    val typeDescription: String,
    /** 0 = not tested, negative = failed. */
    val testDelayMillis: Long,
    val subscriptionBadge: String,
)

/** A server row's callbacks. */
class ServerRowActions(
    val select: (String) -> Unit,
    val edit: (String, ProfileItem) -> Unit,
    val share: (String, ProfileItem) -> Unit,
    val more: (String, ProfileItem) -> Unit,
    val remove: (guid: String, remarks: String) -> Unit,
)
