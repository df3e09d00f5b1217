package com.valnebex.app.ui.diagnostics

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valnebex.app.handler.SettingsManager
import com.valnebex.app.util.LogUtil
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

class NetworkDiagnosticsViewModel(application: Application) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(NetworkDiagnosticsUiState())
    val uiState: StateFlow<NetworkDiagnosticsUiState> = _uiState.asStateFlow()

    private var testJob: Job? = null

    companion object {
        private const val TEST_BYTES = 2 * 1024 * 1024 // 2 MB payload for download speed test
        private const val MAX_SPEED_TEST_NS = 10_000_000_000L // 10 seconds cap on the speed test

        fun formatMbps(mbps: Double): String {
            return String.format(Locale.US, "%.2f Mbps", mbps)
        }

        /**
         * Diagnostic decision logic based on comparative speeds:
         * 1. If Direct internet is failed/unreachable -> Severity: ERROR.
         * 2. If Direct is below 1 Mbps or its ping is above 800 ms -> Severity: WARNING.
         * 3. If Direct internet is functional but VPN Path fails -> Severity: ERROR.
         * 4. If VPN is below 1 Mbps, or below 20% of Direct and under 2 Mbps -> Severity: WARNING.
         * 5. Otherwise if both work smoothly -> Severity: SUCCESS; if VPN wasn't tested -> Severity: INFO.
         */
        fun evaluateDiagnosis(
            direct: NetworkLegResult,
            vpn: NetworkLegResult,
            isVpnConnected: Boolean
        ): DiagnosisVerdict {
            val directSpeed = direct.speedMbps ?: 0.0
            // A missing ping counts as 9999 ms so it falls into the slow-network warning below
            // instead of passing.
            val directPing = direct.pingMs ?: 9999L

            // CASE 1: Core internet access is absent/broken
            if (direct.status == TestPhaseStatus.FAILED) {
                return DiagnosisVerdict(
                    severity = DiagnosisSeverity.ERROR,
                    title = "مشکل از اینترنت گوشی شماست",
                    detail = "اتصال مستقیم اینترنت (بدون فیلترشکن) برقرار نشد. لطفاً آنتن‌دهی، بسته اینترنت سیم‌کارت یا مودم وای‌فای را بررسی کنید."
                )
            }

            // Phone internet responds but is too slow or too laggy
            if (directSpeed < 1.0 || directPing > 800L) {
                return DiagnosisVerdict(
                    severity = DiagnosisSeverity.WARNING,
                    title = "اینترنت پایه گوشی ضعیف است",
                    detail = "سرعت اینترنت گوشی بدون فیلترشکن پایین است (${formatMbps(directSpeed)} / پینگ ${directPing}ms). کندی فعلی بیشتر به دلیل ضعف شبکه موبایل یا وای‌فای است."
                )
            }

            // Case 2: Phone internet works perfectly, and VPN is currently active
            if (isVpnConnected && vpn.status != TestPhaseStatus.SKIPPED) {
                if (vpn.status == TestPhaseStatus.FAILED) {
                    return DiagnosisVerdict(
                        severity = DiagnosisSeverity.ERROR,
                        title = "مشکل از سرور یا اتصال فیلترشکن است",
                        detail = "اینترنت گوشی شما کاملاً سالم است، اما ترافیک از فیلترشکن عبور نمی‌کند. لطفاً لیست سرورها را بروزرسانی کرده یا سرور دیگری را امتحان کنید."
                    )
                }

                val vpnSpeed = vpn.speedMbps ?: 0.0
                // VPN is too slow: below 1 Mbps, or below 20% of the direct speed while under 2 Mbps
                val isVpnTooSlow = vpnSpeed < 1.0 || (vpnSpeed < 0.2 * directSpeed && vpnSpeed < 2.0)
                if (isVpnTooSlow) {
                    return DiagnosisVerdict(
                        severity = DiagnosisSeverity.WARNING,
                        title = "سرعت سرور فیلترشکن پایین است",
                        detail = "اینترنت گوشی شما سرعت خوبی دارد (${formatMbps(directSpeed)})، اما سرعت با فیلترشکن پایین است (${formatMbps(vpnSpeed)}). پیشنهاد می‌شود سرور دیگری را انتخاب کنید."
                    )
                }

                return DiagnosisVerdict(
                    severity = DiagnosisSeverity.SUCCESS,
                    title = "هر دو بخش شبکه در وضعیت عالی هستند",
                    detail = "هم اینترنت گوشی (${formatMbps(directSpeed)}) و هم فیلترشکن (${formatMbps(vpnSpeed)}) بدون مشکل و با سرعت مناسب کار می‌کنند."
                )
            }

            // Case 3: VPN isn't active, but user wants diagnosis or vpn was skipped
            return DiagnosisVerdict(
                severity = DiagnosisSeverity.INFO,
                title = "اینترنت گوشی سالم است",
                detail = "اینترنت بدون فیلترشکن شما با سرعت مناسب (${formatMbps(directSpeed)}) کار می‌کند. برای بررسی سرعت فیلترشکن، ابتدا اتصال را برقرار کرده و دوباره تست بگیرید."
            )
        }
    }

    init {
        refreshEnvironmentStatus()
    }

    /**
     * Checks VPN/tunnel status and reads the active physical network's capabilities
     * (Wifi/Mobile Data) so we have a starting status at any screen launch.
     */
    fun refreshEnvironmentStatus() {
        viewModelScope.launch(Dispatchers.IO) {
            val isVpnOn = isLocalProxyListening()
            val physicalNetLabel = detectPhysicalNetworkLabel(getApplication())

            _uiState.update {
                it.copy(
                    isVpnConnected = isVpnOn,
                    connectionTypeLabel = physicalNetLabel
                )
            }
        }
    }

    /**
     * Runs the complete 2-phase diagnostic: direct network first, then the VPN tunnel.
     */
    fun startDiagnostics() {
        // A second tap while a run is active is ignored rather than restarting the test.
        if (_uiState.value.isRunning || testJob?.isActive == true) return
        testJob?.cancel()
        
        testJob = viewModelScope.launch(Dispatchers.IO) {
            val isVpnOn = isLocalProxyListening()
            val physicalNetLabel = detectPhysicalNetworkLabel(getApplication())

            // Initialize running state
            _uiState.update {
                // Replaces the whole state rather than copying, so the previous verdict and
                // results are cleared at the start of each run.
                NetworkDiagnosticsUiState(
                    isRunning = true,
                    isVpnConnected = isVpnOn,
                    connectionTypeLabel = physicalNetLabel,
                    directResult = NetworkLegResult(status = TestPhaseStatus.TESTING_PING),
                    vpnResult = NetworkLegResult(
                        status = if (isVpnOn) TestPhaseStatus.IDLE else TestPhaseStatus.SKIPPED,
                        errorMessage = if (isVpnOn) null else "فیلترشکن متصل نیست"
                    )
                )
            }

            // PHASE 1: Direct Test (Physical Network Leg)
            val directRes = runDirectPhoneTest()
            _uiState.update { it.copy(directResult = directRes) }

            // PHASE 2: VPN Tunnel Test (Local Listener Leg)
            val vpnRes = if (isVpnOn) {
                _uiState.update { it.copy(vpnResult = NetworkLegResult(status = TestPhaseStatus.TESTING_PING)) }
                runVpnTunnelTest()
            } else {
                NetworkLegResult(status = TestPhaseStatus.SKIPPED, errorMessage = "فیلترشکن متصل نیست")
            }

            // Final diagnosis decision
            val verdict = evaluateDiagnosis(directRes, vpnRes, isVpnOn)

            _uiState.update {
                it.copy(
                    isRunning = false,
                    vpnResult = vpnRes,
                    verdict = verdict
                )
            }
        }
    }

    /**
     * Executes Ping and Download test explicitly bound to the physical network
     * (Wi-Fi or Mobile Data) using a custom socketFactory.
     */
    private fun runDirectPhoneTest(): NetworkLegResult {
        val ctx = getApplication<Application>()
        val physicalNetwork = findPhysicalNetwork(ctx)

        val clientBuilder = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .proxy(Proxy.NO_PROXY) // Bypass local VPN proxies to test ISP's raw access

        // Bind to physical interface if available
        if (physicalNetwork != null) {
            // Sockets and DNS are both bound to the non-VPN network so neither the connection nor
            // name lookup goes through the tunnel; with no such network the client uses default
            // routing.
            clientBuilder.socketFactory(physicalNetwork.socketFactory)
            clientBuilder.dns(object : okhttp3.Dns { override fun lookup(hostname: String) = physicalNetwork.getAllByName(hostname).toList() })
        }

        val client = clientBuilder.build()
        val pingUrl = "https://files.example/api/web/auth/branding"

        // --- Step 1: Measure Ping ---
        val pingMs = measurePing(client, pingUrl)
        // No ping means the download is not attempted for this leg.
        if (pingMs == null) {
            return NetworkLegResult(
                status = TestPhaseStatus.FAILED,
                errorMessage = "عدم پاسخ از اینترنت گوشی"
            )
        }

        // Set interim state to update ping UI smoothly
        _uiState.update {
            it.copy(directResult = NetworkLegResult(status = TestPhaseStatus.TESTING_SPEED, pingMs = pingMs, progress = 0.05f))
        }

        // --- Step 2: Measure Speed ---
        val downloadTestUrl = "https://files.example/apps/ValneBex.apk"
        val speedMbps = measureDownloadSpeed(client, downloadTestUrl, isRanged = true) { prog ->
            _uiState.update {
                it.copy(directResult = it.directResult.copy(status = TestPhaseStatus.TESTING_SPEED, progress = prog))
            }
        }

        return if (speedMbps != null) {
            NetworkLegResult(
                status = TestPhaseStatus.DONE,
                pingMs = pingMs,
                speedMbps = speedMbps,
                progress = 1.0f
            )
        } else {
            NetworkLegResult(
                status = TestPhaseStatus.FAILED,
                pingMs = pingMs,
                errorMessage = "خطا در دریافت فایل تست از اینترنت گوشی"
            )
        }
    }

    /**
     * Executes tests passing through the local traffic tunnel at 127.0.0.1:httpPort.
     */
    private fun runVpnTunnelTest(): NetworkLegResult {
        val httpPort = SettingsManager.getHttpPort()
        // A non-positive port means no local proxy is configured, so the tunnel cannot be reached.
        if (httpPort <= 0) {
            return NetworkLegResult(
                status = TestPhaseStatus.FAILED,
                errorMessage = "پورت پروکسی داخلی در دسترس نیست"
            )
        }

        val client = OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", httpPort)))
            .build()

        // Use Cloudflare's generate_204 endpoint first, fallback to google's generator.
        val testPingUrl = "https://cp.cloudflare.com/generate_204"
        // A second endpoint is tried so one blocked or unreachable host does not mark the tunnel
        // as failed.
        val pingMs = measurePing(client, testPingUrl) ?: run {
            // fallback to another lightweight url
            measurePing(client, "https://www.gstatic.com/generate_204")
        }

        if (pingMs == null) {
            return NetworkLegResult(
                status = TestPhaseStatus.FAILED,
                errorMessage = "تونل فیلترشکن به اینترنت بین‌المللی دسترسی ندارد"
            )
        }

        // Set interim state to update ping UI smoothly
        _uiState.update {
            it.copy(vpnResult = NetworkLegResult(status = TestPhaseStatus.TESTING_SPEED, pingMs = pingMs, progress = 0.05f))
        }

        // Speed test: we route 2MB file chunk through this very tunnel
        // We use Cloudflare's 2MB download URL as default, and fallback to the APK test URL
        val speedTestUrl = "https://speed.cloudflare.com/__down?bytes=$TEST_BYTES"
        val speedMbps = measureDownloadSpeed(client, speedTestUrl, isRanged = false) { prog ->
            _uiState.update {
                it.copy(vpnResult = it.vpnResult.copy(status = TestPhaseStatus.TESTING_SPEED, progress = prog))
            }
        } ?: run {
            // Fall back to the APK test file
            val fallbackUrl = "https://files.example/apps/ValneBex.apk"
            measureDownloadSpeed(client, fallbackUrl, isRanged = true) { prog ->
                _uiState.update {
                    it.copy(vpnResult = it.vpnResult.copy(status = TestPhaseStatus.TESTING_SPEED, progress = prog))
                }
            }
        }

        return if (speedMbps != null) {
            NetworkLegResult(
                status = TestPhaseStatus.DONE,
                pingMs = pingMs,
                speedMbps = speedMbps,
                progress = 1.0f
            )
        } else {
            NetworkLegResult(
                status = TestPhaseStatus.FAILED,
                pingMs = pingMs,
                errorMessage = "خطا در تست سرعت دانلود از طریق فیلترشکن"
            )
        }
    }

    private fun measurePing(client: OkHttpClient, url: String): Long? {
        return try {
            val request = Request.Builder().url(url).header("Cache-Control", "no-cache").build()
            val startTime = System.nanoTime()
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful || response.code == 204) {
                    // Time covers the whole call until headers arrive (DNS, connect, TLS, first
                    // response), not an ICMP round trip; floored at 1 ms so a measured ping is
                    // never 0.
                    val diffMs = (System.nanoTime() - startTime) / 1_000_000L
                    diffMs.coerceAtLeast(1L)
                } else null
            }
        } catch (e: Exception) {
            LogUtil.e("com.valnebex.app", "NetworkDiagnostics ping failed for $url", e)
            null
        }
    }

    private fun measureDownloadSpeed(
        client: OkHttpClient,
        url: String,
        isRanged: Boolean,
        onProgress: (Float) -> Unit
    ): Double? {
        return try {
            val rb = Request.Builder().url(url).header("Cache-Control", "no-cache")
            if (isRanged) {
                // Asks only for the first TEST_BYTES bytes (0 to 2,097,151) of a large file; a
                // server honouring it answers 206, which is accepted below.
                rb.header("Range", "bytes=0-${TEST_BYTES - 1}")
            }
            val request = rb.build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful || response.code == 206) {
                    val body = response.body ?: return null
                    // When the server sends no length (or -1), progress is measured against
                    // TEST_BYTES, so an unsized stream still moves the bar toward 0.98.
                    val contentLength = body.contentLength().takeIf { it > 0L } ?: TEST_BYTES.toLong()
                    val inputStream = body.byteStream()
                    val buffer = ByteArray(32 * 1024)
                    var totalBytesRead = 0L
                    var lastReportNs = 0L

                    val startTime = System.nanoTime()

                    var read: Int
                    while (inputStream.read(buffer).also { read = it } != -1) {
                        totalBytesRead += read
                        val currentNs = System.nanoTime()
                        // lastReportNs starts at 0, so the first chunk always reports progress;
                        // later reports are throttled to about one per 120 ms to limit state
                        // updates.
                        if (currentNs - lastReportNs > 120_000_000L) { // Every 120ms
                            // Clamped to 0.05..0.98 so the bar never drops below the interim 0.05
                            // set after the ping and only reaches 1.0 once the leg result is DONE.
                            val progress = (totalBytesRead.toFloat() / contentLength).coerceIn(0.05f, 0.98f)
                            onProgress(progress)
                            lastReportNs = currentNs
                        }

                        // Reading stops at TEST_BYTES even when the body is larger, or after
                        // MAX_SPEED_TEST_NS, so a slow link still yields a rate from the bytes
                        // seen so far.
                        if (totalBytesRead >= TEST_BYTES || (currentNs - startTime) > MAX_SPEED_TEST_NS) {
                            break
                        }
                    }

                    // Floored at 0.05 s so a read that finishes within the same clock tick cannot
                    // divide by zero or report an absurd rate. Example: 2,097,152 bytes in 4 s is
                    // 16,777,216 bits / 4,000,000 = about 4.19 Mbps.
                    val elapsedSeconds = ((System.nanoTime() - startTime) / 1_000_000_000.0).coerceAtLeast(0.05)
                    // Zero bytes read means no measurable rate, so the leg is reported as failed
                    // instead of 0 Mbps.
                    if (totalBytesRead <= 0) return null
                    val bits = totalBytesRead * 8.0
                    bits / (1_000_000.0 * elapsedSeconds) // Mbps
                } else null
            }
        } catch (e: Exception) {
            LogUtil.e("com.valnebex.app", "NetworkDiagnostics download test failed for $url", e)
            null
        }
    }

    /**
     * VPN status is inferred from whether something accepts a TCP connection on the local HTTP
     * port within 350 ms, not from the system VPN state.
     */
    private fun isLocalProxyListening(): Boolean {
        val port = SettingsManager.getHttpPort()
        if (port <= 0) return false
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress("127.0.0.1", port), 350)
                true
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Searches Android network interfaces for a physical (non-VPN) network leg with internet access.
     */
    private fun findPhysicalNetwork(context: Context): Network? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null

        // Candidates: networks that have INTERNET and are NOT a VPN
        val candidates = cm.allNetworks.mapNotNull { network ->
            val caps = cm.getNetworkCapabilities(network) ?: return@mapNotNull null
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            ) {
                network to caps
            } else null
        }

        // Prefer a validated network, otherwise take the first candidate
        return candidates.firstOrNull { it.second.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }?.first
            ?: candidates.firstOrNull()?.first
    }

    /**
     * Retrieves user-friendly label of the physical network backing the device.
     */
    private fun detectPhysicalNetworkLabel(context: Context): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return "نامشخص"
        // The label follows the same network the direct test binds to.
        val network = findPhysicalNetwork(context) ?: return "بدون اتصال"
        val caps = cm.getNetworkCapabilities(network) ?: return "نامشخص"

        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "وایفای (Wi-Fi)"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "اینترنت سیم‌کارت (Mobile Data)"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "کابل شبکه (Ethernet)"
            else -> "شبکه فعال"
        }
    }

    override fun onCleared() {
        // Stops a running test when the screen's ViewModel is destroyed.
        testJob?.cancel()
        super.onCleared()
    }
}
