// Stand-in for the Xray core (libv2ray), a native library that no package registry serves.
package libv2ray

/** Callbacks the core makes to the app while its loop runs. */
interface CoreCallbackHandler {
    fun startup(): Long
    fun shutdown(): Long
    fun onEmitStatus(statusCode: Long, status: String?): Long
}
