/*
 * Server kinds, each with the link scheme parsing matches against.
 */
package com.valnebex.app.enums

enum class EConfigType(val protocolScheme: String) {
    VLESS("vless://"),
    CUSTOM(""),
}
