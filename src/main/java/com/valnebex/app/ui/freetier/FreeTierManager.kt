/*
 * Runs the free-tier connection flow. It fetches free nodes and probes each one concurrently with
 * a TCP connect and a real outbound delay test, optionally speed-tests the three fastest, and lets
 * SmartServerSelector pick one. The chosen node is stored under GUID_FREE_TIER and the proxy
 * service is started. Connection state is published through one StateFlow, written by the connect
 * and disconnect flows, by a receiver for CoreProxyService broadcasts and by a two-second polling
 * loop started in init. A countdown coroutine ticks the quota reset seconds down and refetches
 * status at zero, and the regular server selected before switching is saved and restored on
 * disconnect.
 */
package com.valnebex.app.ui.freetier

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import androidx.core.content.ContextCompat
import com.valnebex.app.AngApplication
import com.valnebex.app.core.CoreConfigManager
import com.valnebex.app.core.CoreNativeManager
import com.valnebex.app.core.LauncherManager
import com.valnebex.app.fmt.VlessFmt
import com.valnebex.app.handler.MmkvManager
import com.valnebex.app.handler.SettingsManager
import com.valnebex.app.handler.SmartServerSelector
import com.valnebex.app.handler.SpeedtestManager
import com.valnebex.app.helper.MessageHelper
import com.valnebex.app.pasarguard.PasarguardManager
import com.valnebex.app.service.CoreProxyService
import com.valnebex.app.util.LogUtil
import com.valnebex.app.util.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Singleton coordinator managing the lifecycle of the Free Tier VPN service.
 * Starts the service through LauncherManager and tracks the connection state and the quota reset countdown.
 */
object FreeTierManager {

    /**
     * Serves as both the storage key of the chosen free node's profile and the value written as
     * the selected server, so comparing getSelectServer with it tells whether the free tier is the
     * active selection.
     */
    const val GUID_FREE_TIER = "FREE_TIER_ACTIVE_SERVER_CONFIG"
    /**
     * Settings key for the guid of the regular server selected before switching to the free tier;
     * it is written in connectFreeTierInternal and read in disconnectFreeTier.
     */
    private const val PREF_SAVED_REGULAR_SERVER = "pref_saved_regular_server_guid"

    /**
     * Every update goes through copy on the current value, so any field not named in a given
     * update keeps its previous value.
     */
    private val _uiState = MutableStateFlow(FreeTierUiState())
    val uiState: StateFlow<FreeTierUiState> = _uiState.asStateFlow()

    /**
     * startCountdown cancels this before launching a new job, so only one countdown writes
     * remainingSecondsUntilReset at a time.
     */
    private var countdownJob: Job? = null
    /**
     * With a SupervisorJob, a failing child coroutine does not cancel its siblings, such as the
     * polling loop. Main dispatcher means state writes from launched work happen on the main
     * thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Last state reported by a service broadcast. It is only one of three signals; the persisted
     * MMKV flag and the VPN transport check are ORed with it.
     */
    private var isServiceRunning = false

    /**
     * Runs once, on first access to the object: registers the receiver, asks the service for its
     * state and starts polling.
     */
    init {
        try {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: android.content.Context?, intent: Intent?) {
                    if (intent == null) return
                    // A missing "key" extra reads as 0.
                    when (intent.getIntExtra("key", 0)) {
                        // Running and start-ok are treated as service started, not-running,
                        // start-failed and stopped as stopped; any other key is ignored.
                        CoreProxyService.MSG_RUNNING, CoreProxyService.MSG_START_OK -> {
                            onServiceStateChanged(true)
                        }
                        CoreProxyService.MSG_NOT_RUNNING, CoreProxyService.MSG_START_FAILED, CoreProxyService.MSG_STOPPED -> {
                            onServiceStateChanged(false)
                        }
                    }
                }
            }
            // Registered on the application context, so delivery is not tied to any activity's
            // lifecycle.
            ContextCompat.registerReceiver(
                AngApplication.application,
                receiver,
                IntentFilter(CoreProxyService.ACTION_TO_ACTIVITY),
                Utils.receiverFlags()
            )
        } catch (e: Exception) {
            // If registration fails, state still follows the service through the polling loop
            // below.
            LogUtil.e("FreeTierManager", "Failed to register application receiver", e)
        }

        // Send initial query to sync initial state
        MessageHelper.sendMsg2Service(AngApplication.application, CoreProxyService.MSG_QUERY, "")

        // Poll the running state every 2 seconds
        scope.launch {
            // Runs for the whole life of the scope, checking isActive before each two-second wait.
            while (isActive) {
                delay(2000)
                updateRunningStatus()
            }
        }
    }

    /**
     * Handles broadcast-reported state. It marks CONNECTED only when the free tier is the selected
     * server, even during PINGING_NODES or CONNECTING. On stop it resets only from CONNECTED, so
     * ERROR or EXHAUSTED states are kept.
     */
    fun onServiceStateChanged(isRunning: Boolean) {
        isServiceRunning = isRunning
        // Persisted so syncConnectionState and isFreeTierRunning see the same value through
        // MmkvManager.
        MmkvManager.setServiceRunning(isRunning)

        val isFreeTier = MmkvManager.getSelectServer() == GUID_FREE_TIER
        if (isRunning && isFreeTier) {
            val profile = MmkvManager.decodeServerConfig(GUID_FREE_TIER)
            // An existing activeNode is kept. Otherwise one is rebuilt from the stored profile,
            // and it stays null when the profile or its remarks are missing.
            val activeNode = _uiState.value.activeNode ?: if (profile != null) {
                profile.remarks?.let { remarks ->
                    val name = remarks.removePrefix("اینترنت رایگان فنجان وی\u200cپی\u200cان (").removePrefix("اینترنت رایگان ره گیگا (").removeSuffix(")")
                    // The name comes from stripping either fixed prefix and the trailing ")".
                    // Remarks written by connectFreeTierInternal as prefix plus "(Node A)" give
                    // "Node A". rawLink is left empty. The port falls back to 443 when it is
                    // missing or not numeric.
                    PasarguardManager.FreeTierNodeItem(
                        id = GUID_FREE_TIER,
                        name = name,
                        protocol = "vless",
                        server = profile.server ?: "",
                        port = profile.serverPort?.toIntOrNull() ?: 443,
                        security = profile.security ?: "",
                        rawLink = ""
                    )
                }
            } else null

            _uiState.value = _uiState.value.copy(
                connectionState = FreeConnectionState.CONNECTED,
                activeNode = activeNode
            )
        } else if (!isRunning && _uiState.value.connectionState == FreeConnectionState.CONNECTED) {
            // Reset UI state once the service stops
            _uiState.value = _uiState.value.copy(
                connectionState = FreeConnectionState.DISCONNECTED,
                activeNode = null,
                activeNodePingMs = null
            )
        }
    }

    /**
     * Called by the polling loop. The service counts as running if any of three signals is true.
     * It does not overwrite CONNECTING or PINGING_NODES, so an in-progress connect keeps its
     * state.
     */
    fun syncConnectionState(context: android.content.Context) {
        val isFreeTier = MmkvManager.getSelectServer() == GUID_FREE_TIER
        // isVpnActive reports any network with VPN transport, so this is true while any VPN is up
        // on the device.
        val serviceRunning = isServiceRunning || MmkvManager.isServiceRunning() || isVpnActive(context)

        if (isFreeTier && serviceRunning) {
            // Only update if state isn't already CONNECTED to avoid overriding CONNECTING/PINGING_NODES states
            if (_uiState.value.connectionState != FreeConnectionState.CONNECTED &&
                _uiState.value.connectionState != FreeConnectionState.CONNECTING &&
                _uiState.value.connectionState != FreeConnectionState.PINGING_NODES
            ) {
                val profile = MmkvManager.decodeServerConfig(GUID_FREE_TIER)
                // Same node reconstruction as in onServiceStateChanged, used when the UI has no
                // activeNode yet.
                val activeNode = _uiState.value.activeNode ?: if (profile != null) {
                    profile.remarks?.let { remarks ->
                        val name = remarks.removePrefix("اینترنت رایگان فنجان وی\u200cپی\u200cان (").removePrefix("اینترنت رایگان ره گیگا (").removeSuffix(")")
                        PasarguardManager.FreeTierNodeItem(
                            id = GUID_FREE_TIER,
                            name = name,
                            protocol = "vless",
                            server = profile.server ?: "",
                            port = profile.serverPort?.toIntOrNull() ?: 443,
                            security = profile.security ?: "",
                            rawLink = ""
                        )
                    }
                } else null

                _uiState.value = _uiState.value.copy(
                    connectionState = FreeConnectionState.CONNECTED,
                    activeNode = activeNode
                )
            }
        } else if (!serviceRunning && _uiState.value.connectionState == FreeConnectionState.CONNECTED) {
            // Resets only from CONNECTED; ERROR, EXHAUSTED and in-progress states survive a
            // stopped service.
            _uiState.value = _uiState.value.copy(
                connectionState = FreeConnectionState.DISCONNECTED,
                activeNode = null,
                activeNodePingMs = null
            )
        }
    }

    /**
     * Scans every network for VPN transport. A missing ConnectivityManager or any exception gives
     * false.
     */
    private fun isVpnActive(context: android.content.Context): Boolean {
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
            for (network in cm.allNetworks) {
                val caps = cm.getNetworkCapabilities(network)
                if (caps != null && caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN)) {
                    return true
                }
            }
        } catch (e: Exception) {}
        return false
    }

    /**
     * Exceptions are swallowed so one failed sync cannot end the polling loop.
     */
    private fun updateRunningStatus() {
        try {
            syncConnectionState(AngApplication.application)
        } catch (_: Exception) {}
    }

    /**
     * Uses the same three running signals as syncConnectionState, and also requires the free-tier
     * selection.
     */
    fun isFreeTierRunning(): Boolean {
        val isFreeTier = MmkvManager.getSelectServer() == GUID_FREE_TIER
        val serviceRunning = isServiceRunning || MmkvManager.isServiceRunning() || isVpnActive(AngApplication.application)
        return isFreeTier && serviceRunning
    }

    /**
     * Fetches quota status. Quota counts as gone when the flag is set or remainingBytes is 0 or
     * below, but EXHAUSTED is shown only if the free tier is not running. Each success restarts
     * the countdown; a failure is only logged and leaves the countdown as it was.
     */
    fun refreshStatus() {
        scope.launch {
            val statusResult = PasarguardManager.fetchFreeTierStatus()
            statusResult.onSuccess { status ->
                val isExhausted = status.isExhausted || status.remainingBytes <= 0
                _uiState.value = _uiState.value.copy(
                    status = status,
                    connectionState = if (isExhausted && !isFreeTierRunning()) FreeConnectionState.EXHAUSTED else _uiState.value.connectionState,
                    remainingSecondsUntilReset = status.secondsUntilReset
                )
                // Start countdown timer from the fetched status
                startCountdown(status.secondsUntilReset)
            }
            statusResult.onFailure { e ->
                LogUtil.e("FreeTierManager", "fetchFreeTierStatus error", e)
            }
        }
    }

    /**
     * Example: with initialSeconds 3 it emits 2, 1 and 0 one second apart, then calls
     * refreshStatus. With 0 or less, the loop is skipped and refreshStatus runs at once.
     */
    private fun startCountdown(initialSeconds: Long) {
        countdownJob?.cancel()
        countdownJob = scope.launch {
            var seconds = initialSeconds
            while (seconds > 0 && isActive) {
                delay(1000)
                seconds--
                _uiState.value = _uiState.value.copy(remainingSecondsUntilReset = seconds)
            }
            // A cancelled countdown leaves seconds above zero, so cancellation never triggers a
            // refetch.
            if (seconds <= 0) {
                // Trigger re-sync from server once the cooldown hits zero
                refreshStatus()
            }
        }
    }

    /**
     * A delay of -1 marks a failed stage. speedtestConfigJson is set only when a speedtest config
     * was built.
     */
    private data class FreeNodeProbeResult(
        val node: PasarguardManager.FreeTierNodeItem,
        val tcpDelayMs: Long,
        val realDelayMs: Long,
        val speedtestConfigJson: String?
    )

    /**
     * Parses the node link and fills in missing security and SNI. It probes TCP first and runs the
     * real delay test only for reachable nodes. A failed parse or TCP probe returns -1 for both
     * delays.
     */
    private suspend fun probeFreeNode(context: Context, node: PasarguardManager.FreeTierNodeItem, index: Int): FreeNodeProbeResult {
        val profileItem = try {
            VlessFmt.parse(node.rawLink)
        } catch (_: Exception) {
            null
        } ?: return FreeNodeProbeResult(node, -1, -1, null)
        /**
         * Missing security is taken from the node: "reality" when the node says so, otherwise
         * "tls".
         */
        if (profileItem.security.isNullOrBlank()) {
            val isReality = node.security.equals("reality", ignoreCase = true)
            profileItem.security = if (isReality) "reality" else "tls"
        }
        /**
         * SNI defaults to the server host when blank.
         */
        if (profileItem.sni.isNullOrBlank()) {
            profileItem.sni = profileItem.server
        }

        val host = profileItem.server ?: ""
        val port = profileItem.serverPort?.toIntOrNull() ?: 443
        /**
         * A result of 0 or below is treated as unreachable, and the real delay test is skipped.
         */
        val tcpDelayMs = SpeedtestManager.socketConnectTime(host, port, 1500)
        if (tcpDelayMs <= 0L) {
            return FreeNodeProbeResult(node, -1, -1, null)
        }

        /**
         * The index keeps the temporary storage key distinct per node, so concurrent probes do not
         * overwrite each other's stored profile.
         */
        val guid = "free_real_ping_temp_$index"
        return try {
            MmkvManager.encodeServerConfig(guid, profileItem)
            // The core environment is initialised before the speedtest config is built from the
            // stored guid.
            CoreNativeManager.initCoreEnv(context)
            val configResult = CoreConfigManager.getV2rayConfig4Speedtest(context, guid)
            if (configResult.status) {
                val configJson = configResult.content
                // Falls back to a fixed test URL when the configured delay test URL is blank.
                val testUrl = SettingsManager.getDelayTestUrl().ifBlank { "https://www.gstatic.com/generate_204" }
                val realDelayMs = CoreNativeManager.measureOutboundDelay(configJson, testUrl)
                // A non-positive measured delay is normalised to -1, the failure marker used by
                // the filters later on.
                FreeNodeProbeResult(
                    node = node,
                    tcpDelayMs = tcpDelayMs,
                    realDelayMs = if (realDelayMs > 0L) realDelayMs else -1,
                    speedtestConfigJson = configJson
                )
            } else {
                // Config building failed, so the TCP delay is kept and the real delay is marked
                // failed.
                FreeNodeProbeResult(node, tcpDelayMs, -1, null)
            }
        } catch (e: Exception) {
            LogUtil.e("FreeTierManager", "probeFreeNode error for ${node.name}", e)
            FreeNodeProbeResult(node, tcpDelayMs, -1, null)
        } finally {
            // Removes the temporary profile on every path through the try. The early returns above
            // never stored one.
            MmkvManager.removeServer(guid)
        }
    }

    /**
     * Initiates a real connection cycle for the Free Tier VPN service.
     */
    fun connectFreeTier(context: Context, onExhausted: (() -> Unit)? = null) {
        // Runs in the background; the callback fires only for the Exhausted outcome. Speedtest
        // stays off because includeSpeedtest keeps its default.
        scope.launch {
            val outcome = connectFreeTierInternal(context)
            if (outcome is FreeTierConnectOutcome.Exhausted) {
                onExhausted?.invoke()
            }
        }
    }

    /**
     * Moves the UI through PINGING_NODES, then CONNECTING, then CONNECTED. Each failure point sets
     * ERROR or EXHAUSTED with a message and returns the matching outcome. Callers can opt into
     * download speedtests of up to three nodes.
     */
    suspend fun connectFreeTierInternal(
        context: Context,
        includeSpeedtest: Boolean = false
    ): FreeTierConnectOutcome {
        // Login check
        if (!PasarguardManager.isLoggedIn()) {
            val msg = "لطفاً ابتدا با شماره موبایل خود وارد شوید."
            _uiState.value = _uiState.value.copy(connectionState = FreeConnectionState.ERROR, errorMessage = msg)
            return FreeTierConnectOutcome.Error(msg)
        }

        // Clears any earlier error message as the new attempt starts.
        _uiState.value = _uiState.value.copy(
            connectionState = FreeConnectionState.PINGING_NODES,
            errorMessage = null
        )

        // 1. Fetch nodes from the server
        val nodesResult = PasarguardManager.fetchFreeTierNodes()
        if (nodesResult.isFailure) {
            val err = nodesResult.exceptionOrNull()?.message ?: "خطا در دریافت سرورهای رایگان"
            // The failure is classed as exhausted quota when its message contains either fixed
            // substring; any other failure becomes ERROR.
            if (err.contains("پایان") || err.contains("سهمیه")) {
                _uiState.value = _uiState.value.copy(connectionState = FreeConnectionState.EXHAUSTED, errorMessage = err)
                return FreeTierConnectOutcome.Exhausted
            }
            _uiState.value = _uiState.value.copy(connectionState = FreeConnectionState.ERROR, errorMessage = err)
            return FreeTierConnectOutcome.Error(err)
        }

        val response = nodesResult.getOrNull()
        // An empty node list or the exhausted flag ends the attempt as EXHAUSTED without setting
        // an error message.
        if (response == null || response.nodes.isEmpty() || response.isExhausted) {
            _uiState.value = _uiState.value.copy(connectionState = FreeConnectionState.EXHAUSTED)
            return FreeTierConnectOutcome.Exhausted
        }

        response.status?.let { status ->
            _uiState.value = _uiState.value.copy(
                status = status,
                remainingSecondsUntilReset = status.secondsUntilReset
            )
        }

        // 2. Filter for REALITY or TLS nodes, falling back to all nodes if none match
        val candidateNodes = response.nodes.filter {
            // Security is compared case-insensitively, so "REALITY" and "Tls" both match.
            it.security.equals("reality", ignoreCase = true) || it.security.equals("tls", ignoreCase = true)
        }
        // If no node uses reality or tls, every returned node is probed instead.
        val nodesToPing = candidateNodes.ifEmpty { response.nodes }

        // 3. Concurrently probe candidates with a TCP connect and a real outbound delay test
        val probeResults = withContext(Dispatchers.IO) {
            // Each probe runs in its own async on the IO dispatcher, and awaitAll returns results
            // in the same order as nodesToPing.
            nodesToPing.mapIndexed { index, node ->
                async {
                    probeFreeNode(context, node, index)
                }
            }.awaitAll()
        }

        // 4. Pick best server by combining Real Ping + Download Speedtest.
        val benchmarkInputs = probeResults.map {
            // -1.0 marks a download speed that was not measured; measured values replace it below.
            SmartServerSelector.ServerBenchmarkResult(
                guid = it.node.id,
                tcpDelayMs = it.tcpDelayMs,
                realDelayMs = it.realDelayMs,
                downloadSpeedKbps = -1.0
            )
        }

        // Keeps only nodes with a positive real delay and a built config, then the three lowest
        // delays. Example: delays 120, 80, -1, 200 and 95 keep 80, 95 and 120.
        val topRealDelayResults = probeResults
            .filter { it.realDelayMs > 0 && !it.speedtestConfigJson.isNullOrBlank() }
            .sortedBy { it.realDelayMs }
            .take(3)

        val benchmarks = withContext(Dispatchers.IO) {
            // Speed is measured only when requested, and only for those top three nodes.
            val speedById = if (includeSpeedtest) {
                topRealDelayResults
                    .filter { it.speedtestConfigJson != null }
                    .associate { candidate ->
                        val configJson = candidate.speedtestConfigJson!!
                        // The !! cannot fail here, because the filter above dropped null configs.
                        candidate.node.id to SmartServerSelector.measureDownloadSpeedFromConfigJson(configJson)
                    }
            } else {
                emptyMap()
            }

            // Nodes without a measurement keep -1.0 as their download speed.
            benchmarkInputs.map { server ->
                server.copy(downloadSpeedKbps = speedById[server.guid] ?: -1.0)
            }
        }

        // The selection may be null, and that case is handled just below.
        val bestSelection = SmartServerSelector.pickBestResult(benchmarks)

        // Maps the selected guid back to its node by id, taking the first match.
        val bestNode = bestSelection?.let { selected ->
            nodesToPing.firstOrNull { it.id == selected.guid }
        }

        if (bestSelection == null || bestNode == null) {
            val err = "هیچ\u200cکدام از سرورهای رایگان پاسخگو نیستند. لطفاً ارتباط اینترنت خود را بررسی و لحظاتی دیگر تلاش کنید."
            _uiState.value = _uiState.value.copy(connectionState = FreeConnectionState.ERROR, errorMessage = err)
            return FreeTierConnectOutcome.Error(err)
        }

        // Shows the real delay when positive, otherwise the TCP delay. Example: real -1 and TCP 45
        // give 45.
        val pingValue = if (bestSelection.realDelayMs > 0) bestSelection.realDelayMs else bestSelection.tcpDelayMs
        val speedValue = bestSelection.downloadSpeedKbps
        // A speed is displayed only when one was actually measured, that is, when it is above
        // zero.
        _uiState.value = _uiState.value.copy(
            connectionState = FreeConnectionState.CONNECTING,
            activeNode = bestNode,
            activeNodePingMs = pingValue,
            activeNodeSpeedKbps = if (speedValue > 0) speedValue else null,
            bestAvailablePingMs = pingValue
        )

        // 5. Configure connection directly via normal outbound pipeline (GUID 'FREE_TIER_ACTIVE_SERVER_CONFIG')
        val vlessConfig = bestNode.rawLink
        // The link is parsed again here, because probeFreeNode does not keep the profile it
        // parsed.
        val profileItem = try {
            VlessFmt.parse(vlessConfig)
        } catch (e: Exception) {
            LogUtil.e("FreeTierManager", "Failed to parse vless link", e)
            null
        }

        if (profileItem == null) {
            val err = "خطا در تنظیم پیکربندی سرور رایگان."
            _uiState.value = _uiState.value.copy(connectionState = FreeConnectionState.ERROR, errorMessage = err)
            return FreeTierConnectOutcome.Error(err)
        }

        // Fill missing security/TLS parameters in ProfileItem based on the node's security.
        if (profileItem.security.isNullOrBlank()) {
            val isReality = bestNode.security.equals("reality", ignoreCase = true)
            profileItem.security = if (isReality) "reality" else "tls"
        }
        if (profileItem.sni.isNullOrBlank()) {
            profileItem.sni = profileItem.server
        }

        // This remarks format matches the prefix and ")" that onServiceStateChanged and
        // syncConnectionState strip to recover the node name.
        profileItem.remarks = "اینترنت رایگان ره گیگا (${bestNode.name})"

        // Save current active regular server to preferences before switching to free tier
        val currentSelected = MmkvManager.getSelectServer()
        // The free-tier guid itself is never saved. Reconnecting while already on the free tier
        // therefore keeps the earlier regular server as the one to restore.
        if (!currentSelected.isNullOrBlank() && currentSelected != GUID_FREE_TIER) {
            MmkvManager.encodeSettings(PREF_SAVED_REGULAR_SERVER, currentSelected)
        }

        // Save to MMKV config GUID
        MmkvManager.encodeServerConfig(GUID_FREE_TIER, profileItem)
        // From here on, every check that compares getSelectServer with GUID_FREE_TIER treats this
        // session as the free tier.
        MmkvManager.setSelectServer(GUID_FREE_TIER)

        return try {
            // Launch engine service
            LauncherManager.startService(context, GUID_FREE_TIER)
            // CONNECTED is set as soon as startService returns without throwing. A later stop or
            // start-failed broadcast can still reset it through onServiceStateChanged.
            _uiState.value = _uiState.value.copy(
                connectionState = FreeConnectionState.CONNECTED
            )
            FreeTierConnectOutcome.Connected(
                node = bestNode,
                pingMs = pingValue,
                speedKbps = speedValue
            )
        } catch (e: Exception) {
            val err = "خطا در اتصال: ${e.localizedMessage}"
            _uiState.value = _uiState.value.copy(connectionState = FreeConnectionState.ERROR, errorMessage = err)
            FreeTierConnectOutcome.Error(err)
        }
    }

    /**
     * Disconnects from the Free Tier VPN service.
     */
    fun disconnectFreeTier(context: Context) {
        // Errors from stopService are logged, and the server restore and state reset still run.
        // The saved guid is not cleared, so it stays for the next disconnect.
        scope.launch {
            try {
                LauncherManager.stopService(context)
            } catch (e: Exception) {
                LogUtil.e("FreeTierManager", "stopService error", e)
            }

            // Restore standard regular server if saved
            val savedRegular = MmkvManager.decodeSettingsString(PREF_SAVED_REGULAR_SERVER)
            if (!savedRegular.isNullOrBlank() && savedRegular != GUID_FREE_TIER) {
                MmkvManager.setSelectServer(savedRegular)
            }

            _uiState.value = _uiState.value.copy(
                connectionState = FreeConnectionState.DISCONNECTED,
                activeNode = null,
                activeNodePingMs = null
            )
        }
    }

    /**
     * Outcome of connectFreeTierInternal. Connected carries the displayed ping and the raw speed,
     * which is -1.0 when not measured.
     */
    sealed interface FreeTierConnectOutcome {
        data class Connected(
            val node: PasarguardManager.FreeTierNodeItem,
            val pingMs: Long,
            val speedKbps: Double
        ) : FreeTierConnectOutcome

        data object Exhausted : FreeTierConnectOutcome

        data class Error(val message: String) : FreeTierConnectOutcome
    }
}
