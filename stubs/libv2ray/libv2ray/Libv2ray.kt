// Stand-in for the Xray core (libv2ray), a native library that no package registry serves.
package libv2ray

import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL

/** Package-level entry points of the core. */
object Libv2ray {
    /**
     * This is a fixed string, while the real call reports the version of its built-in Xray core.
     */
    fun checkVersionX(): String = "Lib stand-in, core 0.0 (direct relay)"

    /** Remembers where the core finds its asset files (geoip/geosite). */
    fun initCoreEnv(envPath: String, key: String) {
        System.setProperty("xray.location.asset", envPath)
    }

    /**
     * Times a direct HTTP GET to [url] (the stand-in does not open the config's outbound).
     * Returns the delay in ms (at least 1), or -1 on failure or a response code of 400 or above.
     */
    fun measureOutboundDelay(configureFileContent: String, url: String): Long {
        var conn: HttpURLConnection? = null
        return try {
            val start = System.nanoTime()
            conn = URL(url).openConnection(Proxy.NO_PROXY) as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            val code = conn.responseCode
            val ms = (System.nanoTime() - start) / 1_000_000
            if (code in 1 until 400) maxOf(ms, 1L) else -1L
        } catch (e: Exception) {
            -1L
        } finally {
            conn?.disconnect()
        }
    }

    fun newCoreController(handler: CoreCallbackHandler): CoreController = CoreController(handler)
}
