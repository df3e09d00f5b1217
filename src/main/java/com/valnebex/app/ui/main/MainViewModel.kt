/*
 * Holds the main screen's state in one StateFlow and turns each MainAction from onAction into
 * storage writes, service calls or coroutines. Servers are read from MmkvManager by reload into
 * the servers flow, and per-group row flows are derived from it together with the search query and
 * the delays map. Every storage change goes through reload, and usually refreshLocations, so the
 * tabs, rows and location picker are rebuilt from what was saved. Running state comes from the
 * service's broadcasts once initialize has registered the receiver. Smart connects and delay tests
 * each run in one tracked job, so a newer call or a cancel can stop the older one.
 */
package com.valnebex.app.ui.main

import android.app.Application
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valnebex.app.core.CoreConfigManager
import com.valnebex.app.core.CoreNativeManager
import com.valnebex.app.core.LauncherManager
import com.valnebex.app.dto.GroupMapItem
import com.valnebex.app.dto.LocateTarget
import com.valnebex.app.dto.entities.ProfileItem
import com.valnebex.app.dto.entities.ServersCache
import com.valnebex.app.enums.EConfigType
import com.valnebex.app.fmt.VlessFmt
import com.valnebex.app.handler.AngConfigManager
import com.valnebex.app.handler.MmkvManager
import com.valnebex.app.handler.SettingsManager
import com.valnebex.app.handler.SmartConnectionManager
import com.valnebex.app.handler.SmartConnectionManager.SmartConnectResult
import com.valnebex.app.handler.SmartConnectionManager.SmartConnectStage
import com.valnebex.app.handler.SmartServerSelector
import com.valnebex.app.handler.SpeedtestManager
import com.valnebex.app.helper.MessageHelper
import com.valnebex.app.service.CoreProxyService
import com.valnebex.app.ui.freetier.FreeTierManager
import com.valnebex.app.ui.server.ServerEditActivity
import com.valnebex.app.util.Utils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * State and intents of the main screen: groups and servers from MmkvManager, the smart connection,
 * the service's running state (from its broadcasts) and the current server's delay test.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Application context from AndroidViewModel; it outlives activities, so it can back the
     * receiver, the clipboard and startActivity.
     */
    private val app: Application get() = getApplication()

    /**
     * Every change goes through update, which re-applies its lambda to the latest value, so
     * concurrent coroutines do not lose each other's fields.
     */
    private val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    /** All servers, in display order. */
    private val servers = MutableStateFlow<List<ServersCache>>(emptyList())
    /** TCP delays of tested servers (guid → ms, -1 = failed). */
    private val delays = MutableStateFlow<Map<String, Long>>(emptyMap())
    /**
     * Cached per group id so every caller gets the same flow; entries are never removed and,
     * started Eagerly, live until viewModelScope ends.
     */
    private val groupServers = HashMap<String, StateFlow<List<ServersCache>>>()
    /**
     * Row flows per group id, cached the same way as groupServers.
     */
    private val groupStates = HashMap<String, StateFlow<ServerGroupUiState>>()
    /**
     * Subscription guid to remarks, set by reload and read by buildRows for the badge; it is a
     * plain field, not a flow.
     */
    private var subNames: Map<String, String> = emptyMap()
    /**
     * At most one smart connect runs; toggleService cancels it on a second tap.
     */
    private var connectJob: Job? = null
    /**
     * Shared by testCurrentServer and testAll: starting either cancels the running test, and
     * CancelTesting cancels it too.
     */
    private var testJob: Job? = null
    /**
     * initialize can run many times; this keeps the receiver registered once and tells onCleared
     * whether to unregister.
     */
    private var receiverRegistered = false

    /** The service's reports: running or stopped, and a start that failed. */
    private val serviceReceiver = object : BroadcastReceiver() {
        // An intent without the int extra reads as 0; a key matching no case is ignored.
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.getIntExtra("key", 0)) {
                CoreProxyService.MSG_RUNNING, CoreProxyService.MSG_START_OK -> setRunning(true)
                CoreProxyService.MSG_NOT_RUNNING, CoreProxyService.MSG_STOPPED -> setRunning(false)
                CoreProxyService.MSG_START_FAILED -> {
                    setRunning(false)
                    _uiState.update { it.copy(statusText = "خطا در شروع اتصال") }
                }
            }
        }
    }

    /**
     * The initial value is computed right away, so .value is correct before the mapping coroutine
     * first runs; an empty groupId means every server.
     */
    fun serversForGroup(groupId: String): StateFlow<List<ServersCache>> = groupServers.getOrPut(groupId) {
        servers.map { inGroup(it, groupId) }.stateIn(viewModelScope, SharingStarted.Eagerly, inGroup(servers.value, groupId))
    }

    /**
     * Only searchQuery is taken from uiState, and distinctUntilChanged keeps other uiState changes
     * from rebuilding the rows; a change to the group's servers, the query or any delay does.
     */
    fun serverGroupState(groupId: String): StateFlow<ServerGroupUiState> = groupStates.getOrPut(groupId) {
        val query = _uiState.map { it.searchQuery }.distinctUntilChanged()
        combine(serversForGroup(groupId), query, delays) { list, q, d -> buildRows(groupId, list, q, d) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, buildRows(groupId, serversForGroup(groupId).value, _uiState.value.searchQuery, delays.value))
    }

    /** Moves a server within its group's list ([from]/[to] are positions in that list) and saves the order. */
    fun moveServer(groupId: String, from: Int, to: Int) {
        // Example: members [A,B,C,D], from 0, to 2: removeAt(0) gives A and leaves [B,C,D], then
        // add(2, A) gives [B,C,A,D].
        val members = inGroup(servers.value, groupId).toMutableList()
        // An out-of-range index or an unchanged position returns without saving anything.
        if (from !in members.indices || to !in members.indices || from == to) return
        members.add(to, members.removeAt(from))
        saveGroupOrder(groupId, members)
    }

    /** Puts [members], the group's servers in their new order, in the places the group holds and saves. */
    private fun saveGroupOrder(groupId: String, members: List<ServersCache>) {
        // Precondition: members holds exactly the group's servers, so its size matches the number
        // of slots found below.
        val all = servers.value.toMutableList()
        // The group's new order goes into the places its servers hold in the whole list.
        val slots = all.indices.filter { groupId.isEmpty() || all[it].profile.subscriptionId == groupId }
        // Example: all [A(s1), B(s2), C(s1), D(s2)], group s2, members [D,B]: slots are [1,3],
        // giving [A,D,C,B]; other groups keep their places.
        slots.forEachIndexed { i, slot -> all[slot] = members[i] }
        servers.value = all
        // Stored guids missing from the list (the free tier, temporary guids and undecodable
        // configs that reload skips) are kept and appended after the shown order.
        val hidden = MmkvManager.decodeAllServerList().filterNot { guid -> all.any { it.guid == guid } }
        MmkvManager.encodeServerList((all.map { it.guid } + hidden).toMutableList())
    }

    /**
     * Single entry point for the screen's intents; each branch either changes state here or calls
     * a helper below.
     */
    fun onAction(action: MainAction) {
        when (action) {
            MainAction.Initialize -> initialize()
            MainAction.ToggleService -> toggleService()
            MainAction.SmartConnect -> smartConnect()
            // Does nothing when no server is selected.
            MainAction.RestartService -> MmkvManager.getSelectServer()?.let { LauncherManager.startService(app, it) }
            is MainAction.SelectSmartTarget -> {
                SmartConnectionManager.setSelectedTarget(action.target)
                // The target is read back from SmartConnectionManager, so the state shows what was
                // actually stored.
                _uiState.update { it.copy(smartTarget = SmartConnectionManager.getSelectedTarget()) }
            }
            is MainAction.Search -> _uiState.update { it.copy(searchQuery = action.query, serversFiltered = filtered(servers.value, action.query)) }
            is MainAction.SelectGroup -> _uiState.update { it.copy(selectedGroupId = action.groupId) }
            // The screen scrolls to locateTarget and then sends LocateHandled to clear it.
            MainAction.LocateSelectedServer -> locateSelected()
            MainAction.LocateHandled -> _uiState.update { it.copy(locateTarget = null) }
            is MainAction.SelectServer -> {
                // The selection is saved first, so the RestartService branch below starts the
                // service with the new guid.
                MmkvManager.setSelectServer(action.guid)
                _uiState.update { it.copy(selectedGuid = action.guid) }
                // A running service restarts on the new server.
                if (_uiState.value.isRunning) onAction(MainAction.RestartService)
            }
            // A cancelled test never reaches its own reset, so isTesting and the status are
            // cleared here.
            MainAction.CancelTesting -> {
                testJob?.cancel()
                _uiState.update { it.copy(isTesting = false, statusText = baseStatus(it.isRunning)) }
            }
            MainAction.TestCurrentServer -> testCurrentServer()
            MainAction.RefreshLocations -> refreshLocations()
            // Re-reads everything from storage, as after an outside change.
            MainAction.RefreshGroups -> {
                reload()
                refreshLocations()
            }
            MainAction.DismissSmartError -> _uiState.update { it.copy(smartError = null) }
            is MainAction.SetSpeedtestEnabled -> {
                SmartConnectionManager.setSpeedtestEnabled(action.enabled)
                _uiState.update { it.copy(speedtestEnabled = action.enabled) }
            }
            MainAction.ConsumeNeedLogin -> _uiState.update { it.copy(needLogin = false) }
            is MainAction.RemoveServer -> {
                MmkvManager.removeServer(action.guid)
                delays.update { it - action.guid }
                reload()
                refreshLocations()
            }
            is MainAction.UpdateGroupSubscription -> updateSubscriptions()
            is MainAction.OpenSubscriptionLink -> Utils.openUri(app, action.url)
            MainAction.TestAllServers -> testAll(real = false)
            MainAction.TestRealAllServers -> testAll(real = true)
            // Only the shown tab is sorted; its places in the whole list stay the same, as in
            // saveGroupOrder. reload then re-reads the saved order.
            MainAction.SortByTestResults -> {
                val groupId = _uiState.value.selectedGroupId
                saveGroupOrder(groupId, sortedByDelay(inGroup(servers.value, groupId), delays.value))
                reload()
            }
            // All three removals act only on the servers of the selected tab.
            MainAction.RemoveDuplicateServers -> removeServers(duplicateGuids(shownServers()))
            MainAction.RemoveInvalidServers -> removeServers(invalidGuids(shownServers(), delays.value))
            MainAction.RemoveAllServers -> removeServers(shownServers().map { it.guid })
            is MainAction.ImportManually -> openEditor("", action.type)
            is MainAction.EditServer -> openEditor(action.guid, action.profile.configType.ordinal)
            // A missing clip or item becomes empty text.
            MainAction.ImportClipboard -> importBatch(clipboard.primaryClip?.getItemAt(0)?.coerceToText(app)?.toString().orEmpty())
            is MainAction.ImportBatchConfig -> importBatch(action.configText)
            // The activity opens the file picker or the QR scanner and sends ImportBatchConfig.
            MainAction.ImportConfigLocal, MainAction.ImportQRcode -> Unit
            is MainAction.ShareQRCode -> shareLink(action.guid)?.let { link -> _uiState.update { it.copy(qrCodeContent = link) } }
            // Closes the QR dialog; ShareQRCode opens it only when a link exists.
            MainAction.DismissQRCodeDialog -> _uiState.update { it.copy(qrCodeContent = null) }
            is MainAction.ShareClipboard -> shareLink(action.guid)?.let { copyToClipboard(it, "لینک سرور کپی شد") }
            is MainAction.ShareFullContent -> CoreConfigManager.getV2rayConfig(app, action.guid)
                .takeIf { it.status }?.let { copyToClipboard(it.content, "کانفیگ کامل کپی شد") }
            // Only VLESS servers produce links, so the message counts the copied links, not the
            // servers in the tab.
            MainAction.ExportAll -> {
                val links = shownServers().mapNotNull { (guid, _) -> shareLink(guid) }
                copyToClipboard(links.joinToString("\n"), "${links.size} لینک کپی شد")
            }
            // Same as UpdateGroupSubscription: every subscription is updated, not just one group.
            MainAction.UpdateSubscriptions -> updateSubscriptions()
        }
    }

    /**
     * Safe to call again: registration happens once, while the state and lists are re-read on
     * every call.
     */
    private fun initialize() {
        if (!receiverRegistered) {
            // Registered on the application context, so it keeps receiving after an activity goes
            // away, until onCleared.
            ContextCompat.registerReceiver(app, serviceReceiver, IntentFilter(CoreProxyService.ACTION_TO_ACTIVITY), Utils.receiverFlags())
            receiverRegistered = true
            // Ask the service whether it runs; it answers running or not running.
            MessageHelper.sendMsg2Service(app, CoreProxyService.MSG_QUERY, "")
        }
        // The stored flag is shown first; the reply to MSG_QUERY corrects it through setRunning.
        val running = MmkvManager.isServiceRunning()
        _uiState.update {
            it.copy(
                isRunning = running,
                smartTarget = SmartConnectionManager.getSelectedTarget(),
                speedtestEnabled = SmartConnectionManager.isSpeedtestEnabled(),
                statusText = baseStatus(running),
            )
        }
        // reload comes before refreshLocations; both read storage independently.
        reload()
        refreshLocations()
    }

    /** Loads subscriptions (one tab each, after "all") and servers. */
    private fun reload() {
        // subNames is set before servers.value, so rows rebuilt from the new list already see the
        // new names.
        val subs = MmkvManager.decodeSubscriptions()
        subNames = subs.associate { it.guid to it.subscription.remarks }
        // The free-tier entry and temporary real-ping entries are left out of the list; guids
        // whose config cannot be decoded are dropped.
        val list = MmkvManager.decodeAllServerList()
            .filter { it != FreeTierManager.GUID_FREE_TIER && !it.startsWith("free_real_ping_temp_") }
            .mapNotNull { guid -> MmkvManager.decodeServerConfig(guid)?.let { ServersCache(guid, it) } }
        servers.value = list
        // The "all" tab has id "", which inGroup reads as no filter; a subscription with blank
        // remarks gets a fallback name.
        val groups = listOf(GroupMapItem("", "همه")) + subs.map { GroupMapItem(it.guid, it.subscription.remarks.ifBlank { "اشتراک" }) }
        // A selected tab whose subscription no longer exists falls back to "all".
        _uiState.update { s ->
            s.copy(
                groups = groups,
                usageInfo = subs.mapNotNull { c -> c.subscription.usageInfo?.let { c.guid to it } }.toMap(),
                selectedGroupId = s.selectedGroupId.takeIf { id -> groups.any { it.id == id } } ?: "",
                selectedGuid = MmkvManager.getSelectServer(),
                serversFiltered = filtered(list, s.searchQuery),
            )
        }
    }

    /**
     * Location groups and names come from the smart connection's main servers, not from the
     * servers list.
     */
    private fun refreshLocations() {
        val mains = SmartConnectionManager.getMainServerProfiles()
        _uiState.update {
            it.copy(
                locationGroups = SmartServerSelector.groupServersByLocation(mains),
                mainServerNames = mains.associate { (guid, p) -> guid to p.remarks },
            )
        }
    }

    /**
     * Three cases, in this order: cancel a connect in progress, stop a running service, otherwise
     * start a smart connect.
     */
    private fun toggleService() {
        val s = _uiState.value
        when {
            // A second tap while connecting cancels the attempt.
            s.isConnecting -> {
                connectJob?.cancel()
                _uiState.update { it.copy(isConnecting = false, smartStage = SmartConnectStage.IDLE, statusText = baseStatus(it.isRunning)) }
            }
            s.isRunning -> {
                // The free tier is stopped through FreeTierManager; any other server stops the
                // service directly.
                if (MmkvManager.getSelectServer() == FreeTierManager.GUID_FREE_TIER) FreeTierManager.disconnectFreeTier(app)
                else LauncherManager.stopService(app)
                // Only the text changes here; isRunning turns false when the service broadcasts
                // that it stopped.
                _uiState.update { it.copy(statusText = "در حال قطع اتصال…") }
            }
            else -> smartConnect()
        }
    }

    /**
     * A tap while a connect is still running is ignored.
     */
    private fun smartConnect() {
        if (connectJob?.isActive == true) return
        connectJob = viewModelScope.launch {
            _uiState.update { it.copy(isConnecting = true, smartError = null, smartResult = null, statusText = "در حال اتصال…") }
            val result = try {
                // Each stage reported by the manager updates both smartStage and the bottom bar
                // text.
                SmartConnectionManager.connectSmart(app) { stage ->
                    _uiState.update { it.copy(smartStage = stage, statusText = stageText(stage)) }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled connect ends here instead of being shown
                // as an error; toggleService has already reset the state.
                throw e
            } catch (e: Exception) {
                // Any other failure becomes an Error result, so isConnecting is still cleared
                // below.
                SmartConnectResult.Error(e.message ?: "خطای ناشناخته")
            }
            // Every result clears isConnecting and the stage; the rest is set per result.
            _uiState.update { s ->
                val done = s.copy(isConnecting = false, smartStage = SmartConnectStage.IDLE)
                when (result) {
                    // needLogin is cleared again by ConsumeNeedLogin once the screen reacts to it.
                    SmartConnectResult.NeedLogin -> done.copy(needLogin = true, statusText = baseStatus(s.isRunning))
                    is SmartConnectResult.ConnectedMain -> done.copy(
                        selectedGuid = result.serverGuid,
                        smartResult = "متصل به ${result.serverName}" + metrics(result.pingMs, result.speedKbps),
                        statusText = if (s.isRunning) baseStatus(true) else "در حال راه‌اندازی ${result.serverName}…",
                    )
                    is SmartConnectResult.ConnectedFree -> done.copy(
                        smartResult = "متصل به سرویس رایگان ${result.nodeName}" + metrics(result.pingMs, result.speedKbps),
                        statusText = if (s.isRunning) baseStatus(true) else "در حال راه‌اندازی ${result.nodeName}…",
                    )
                    // openFreeTier stays true until consumeOpenFreeTier clears it, so the screen
                    // opens once.
                    SmartConnectResult.FreeExhausted -> done.copy(smartError = "سهمیه رایگان امروز تمام شده است.", statusText = baseStatus(s.isRunning), openFreeTier = true)
                    is SmartConnectResult.Error -> done.copy(smartError = result.message, statusText = baseStatus(s.isRunning))
                }
            }
        }
    }

    fun consumeOpenFreeTier() = _uiState.update { it.copy(openFreeTier = false) }

    /** TCP connect time of the selected server, shown in the bottom bar. */
    private fun testCurrentServer() {
        // The test needs a selected guid, a decoded config and a non-blank host; a missing or
        // non-numeric port falls back to 443.
        val guid = MmkvManager.getSelectServer()
        val profile = guid?.let { MmkvManager.decodeServerConfig(it) }
        val host = profile?.server
        if (guid == null || profile == null || host.isNullOrBlank()) {
            _uiState.update { it.copy(statusText = "سروری برای تست انتخاب نشده است") }
            return
        }
        // Replaces any running test, single or batch.
        testJob?.cancel()
        testJob = viewModelScope.launch {
            _uiState.update { it.copy(isTesting = true, statusText = "در حال تست ${profile.remarks}…") }
            val ms = withContext(Dispatchers.IO) {
                SpeedtestManager.socketConnectTime(host, profile.serverPort?.toIntOrNull() ?: 443)
            }
            // The raw result is stored, so the matching row shows it; only a positive value counts
            // as an answer in the text.
            delays.update { it + (guid to ms) }
            _uiState.update {
                it.copy(
                    isTesting = false,
                    statusText = if (ms > 0) "${profile.remarks}: تأخیر $ms میلی‌ثانیه" else "${profile.remarks}: پاسخی نیامد",
                )
            }
        }
    }

    /**
     * Does nothing without a selection, or if the selected server is not in the list.
     */
    private fun locateSelected() {
        val s = _uiState.value
        val guid = s.selectedGuid ?: return
        val server = servers.value.firstOrNull { it.guid == guid } ?: return
        // Stays on the current tab if it contains the server; otherwise switches to the server's
        // subscription tab, or to "all" if that tab does not exist.
        val groupId = if (inGroup(listOf(server), s.selectedGroupId).isNotEmpty()) s.selectedGroupId
        else server.profile.subscriptionId.takeIf { id -> s.groups.any { it.id == id } } ?: ""
        _uiState.update { it.copy(selectedGroupId = groupId, locateTarget = LocateTarget(groupId, guid)) }
    }

    /**
     * An exception in the update becomes -1 and the failure message; the lists are reloaded either
     * way.
     */
    private fun updateSubscriptions() {
        viewModelScope.launch {
            _uiState.update { it.copy(statusText = "در حال بروزرسانی اشتراک…") }
            // The update runs on Dispatchers.IO; reload and the state updates run after it, in
            // viewModelScope.
            val count = withContext(Dispatchers.IO) { runCatching { AngConfigManager.updateConfigViaSubAll() }.getOrDefault(-1) }
            reload()
            refreshLocations()
            _uiState.update { it.copy(statusText = if (count >= 0) "$count سرور دریافت شد" else "بروزرسانی اشتراک ناموفق بود") }
        }
    }

    /**
     * Looked up on each use; the !! throws if the system returns no ClipboardManager.
     */
    private val clipboard: ClipboardManager get() = app.getSystemService(ClipboardManager::class.java)!!

    /**
     * Both the clipboard write and the status message are done on the caller's thread.
     */
    private fun copyToClipboard(text: String, message: String) {
        clipboard.setPrimaryClip(ClipData.newPlainText("config", text))
        _uiState.update { it.copy(statusText = message) }
    }

    /** The servers of the shown group. */
    private fun shownServers() = inGroup(servers.value, _uiState.value.selectedGroupId)

    /** The server's share link; a custom profile has none. */
    private fun shareLink(guid: String): String? =
        MmkvManager.decodeServerConfig(guid)?.takeIf { it.configType == EConfigType.VLESS }?.let { VlessFmt.toUri(it) }

    /** Adds the servers in [text] (see parseBatchConfig) outside any subscription. */
    private fun importBatch(text: String) {
        // Each parsed profile is saved through encodeServerConfig with an empty first argument.
        val profiles = parseBatchConfig(text)
        profiles.forEach { MmkvManager.encodeServerConfig("", it) }
        reload()
        refreshLocations()
        // An empty parse result shows "no valid config" instead of a count.
        _uiState.update { it.copy(statusText = if (profiles.isEmpty()) "کانفیگ معتبری پیدا نشد" else "${profiles.size} سرور اضافه شد") }
    }

    /**
     * Needs FLAG_ACTIVITY_NEW_TASK because it starts from the application context, not from an
     * activity.
     */
    private fun openEditor(guid: String, type: Int) {
        app.startActivity(ServerEditActivity.intent(app, guid, type).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Removes from storage, drops the delays, then reloads; the message counts the guids
     * requested, so an empty list reports 0.
     */
    private fun removeServers(guids: List<String>) {
        guids.forEach { MmkvManager.removeServer(it) }
        delays.update { it - guids.toSet() }
        reload()
        refreshLocations()
        _uiState.update { it.copy(statusText = "${guids.size} سرور حذف شد") }
    }

    /** Tests the shown group's servers, four at a time: TCP connect time, or a real delay through the core. */
    private fun testAll(real: Boolean) {
        // The tab's servers are captured once, so later list changes do not affect this run.
        val list = shownServers()
        testJob?.cancel()
        testJob = viewModelScope.launch {
            _uiState.update { it.copy(isTesting = true, statusText = "در حال تست ${list.size} سرور…") }
            // Old results for these servers are cleared, so their rows show as untested until each
            // answer arrives.
            delays.update { it - list.map { s -> s.guid }.toSet() }
            // A real test goes through the core, so its environment is prepared first.
            if (real) CoreNativeManager.initCoreEnv(app)
            val url = SettingsManager.getDelayTestUrl()
            // Each server gets its own IO child of testJob, but the semaphore lets only four
            // measure at a time; cancelling testJob cancels the children, and joinAll waits for
            // all of them.
            val gate = Semaphore(4)
            list.map { (guid, p) ->
                launch(Dispatchers.IO) {
                    gate.withPermit {
                        val ms = if (real) {
                            // A server whose speedtest config cannot be built counts as failed
                            // (-1).
                            CoreConfigManager.getV2rayConfig4Speedtest(app, guid).takeIf { it.status }
                                ?.let { CoreNativeManager.measureOutboundDelay(it.content, url) } ?: -1L
                        } else {
                            val host = p.server
                            val port = p.serverPort?.toIntOrNull()
                            // A blank host or a missing or non-numeric port counts as failed
                            // without connecting.
                            if (host.isNullOrBlank() || port == null) -1L else SpeedtestManager.socketConnectTime(host, port)
                        }
                        // A cancelled test's late answers are dropped.
                        if (isActive) delays.update { it + (guid to if (ms > 0) ms else -1L) }
                    }
                }
            }.joinAll()
            // Counts servers with a positive delay; the -1 stored for failures is not counted.
            val ok = list.count { (delays.value[it.guid] ?: 0L) > 0 }
            _uiState.update { it.copy(isTesting = false, statusText = "تست کامل شد: $ok از ${list.size} سرور پاسخ داد") }
        }
    }

    /**
     * While connecting, the stage text is kept, so a broadcast does not overwrite it.
     */
    private fun setRunning(running: Boolean) {
        _uiState.update { it.copy(isRunning = running, statusText = if (it.isConnecting) it.statusText else baseStatus(running)) }
    }

    /**
     * Reads the selected server's remarks from storage on each call; a missing config just drops
     * the name.
     */
    private fun baseStatus(running: Boolean): String {
        if (!running) return "متصل نیستید"
        val name = MmkvManager.getSelectServer()?.let { MmkvManager.decodeServerConfig(it) }?.remarks
        return "متصل" + (name?.let { " به $it" } ?: "") + " · برای تست ضربه بزنید"
    }

    /**
     * An empty groupId returns the list unchanged.
     */
    private fun inGroup(list: List<ServersCache>, groupId: String) =
        if (groupId.isEmpty()) list else list.filter { it.profile.subscriptionId == groupId }

    /**
     * A blank query matches every server; otherwise remarks or server address must contain it,
     * ignoring case.
     */
    private fun matches(p: ProfileItem, query: String) = query.isBlank() ||
        p.remarks.contains(query, ignoreCase = true) || p.server.orEmpty().contains(query, ignoreCase = true)

    /**
     * Filters the whole list, not just a group, for serversFiltered.
     */
    private fun filtered(list: List<ServersCache>, query: String) =
        list.filter { matches(it.profile, query) }.map { it.guid to it.profile }

    /**
     * Rows use the same matches filter as the search; testDelayMillis is 0 for servers without a
     * result.
     */
    private fun buildRows(groupId: String, list: List<ServersCache>, query: String, d: Map<String, Long>) =
        ServerGroupUiState(list.filter { matches(it.profile, query) }.map { (guid, p) ->
            ServerRowUiModel(
                guid = guid,
                profile = p,
                remarks = p.remarks.ifBlank { guid },
                statistics = if (p.server.isNullOrBlank()) "" else "${p.server}:${p.serverPort.orEmpty()}",
                typeDescription = listOfNotNull(p.configType.name, p.network, p.security).filter { it.isNotBlank() }.joinToString(" · "),
                testDelayMillis = d[guid] ?: 0L,
                // In the "all" tab a server shows its subscription's initial.
                subscriptionBadge = if (groupId.isEmpty()) subNames[p.subscriptionId]?.take(1).orEmpty() else "",
            )
        })

    /**
     * runCatching keeps a failing unregister from stopping super.onCleared.
     */
    override fun onCleared() {
        if (receiverRegistered) runCatching { app.unregisterReceiver(serviceReceiver) }
        super.onCleared()
    }

    companion object {
        /**
         * Maps every stage to its bottom bar text; it is also passed as the stage callback's
         * display text in smartConnect.
         */
        fun stageText(stage: SmartConnectStage): String = when (stage) {
            SmartConnectStage.IDLE -> "آماده"
            SmartConnectStage.CHECKING_ACCOUNT -> "بررسی حساب…"
            SmartConnectStage.UPDATING_SUBSCRIPTION -> "بروزرسانی اشتراک…"
            SmartConnectStage.PROBING_SERVERS -> "بررسی سرورها…"
            SmartConnectStage.SPEED_TESTING -> "تست سرعت…"
            SmartConnectStage.CONNECTING -> "در حال اتصال…"
        }

        /**
         * Each part appears only when positive, and speed is truncated: ping 120 and speed 850.6
         * give a ping part with 120 ms and " · 850 KB/s".
         */
        private fun metrics(pingMs: Long, speedKbps: Double): String =
            (if (pingMs > 0) " · پینگ $pingMs ms" else "") + (if (speedKbps > 0) " · ${speedKbps.toInt()} KB/s" else "")
    }
}
