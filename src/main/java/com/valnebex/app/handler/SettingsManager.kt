/*
 * Reads stored settings with fixed fallbacks: HTTP port 10809, SOCKS port 10808 and a built-in
 * delay-test URL.
 */
package com.valnebex.app.handler

/** Typed reads of the user settings, with their defaults. */
object SettingsManager {
    private const val DEFAULT_HTTP_PORT = 10809
    private const val DEFAULT_SOCKS_PORT = 10808
    private const val DEFAULT_DELAY_TEST_URL = "https://www.gstatic.com/generate_204"

    fun getHttpPort(): Int = MmkvManager.decodeSettingsInt("pref_http_port", DEFAULT_HTTP_PORT)

    fun getSocksPort(): Int = MmkvManager.decodeSettingsInt("pref_socks_port", DEFAULT_SOCKS_PORT)

    /**
     * Blank counts as unset, which makes the core config use noauth inbounds.
     */
    fun getSocksUsername(): String? = MmkvManager.decodeSettingsString("pref_socks_username")?.takeIf { it.isNotBlank() }

    fun getSocksPassword(): String? = MmkvManager.decodeSettingsString("pref_socks_password")?.takeIf { it.isNotBlank() }

    fun getDelayTestUrl(): String =
        MmkvManager.decodeSettingsString("pref_delay_test_url")?.takeIf { it.isNotBlank() } ?: DEFAULT_DELAY_TEST_URL
}
