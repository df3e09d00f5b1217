package com.valnebex.app.dto.entities

import com.valnebex.app.enums.EConfigType

/** A stored server: its share-link fields, or a whole Xray JSON config for CUSTOM. */
data class ProfileItem(
    var configType: EConfigType = EConfigType.VLESS,
    var remarks: String = "",
    var server: String? = null,
    var serverPort: String? = null,
    var password: String? = null,
    var method: String? = null,
    var flow: String? = null,
    var network: String? = null,
    var headerType: String? = null,
    var host: String? = null,
    var path: String? = null,
    var serviceName: String? = null,
    var mode: String? = null,
    var security: String? = null,
    var sni: String? = null,
    var alpn: String? = null,
    var fingerPrint: String? = null,
    var publicKey: String? = null,
    var shortId: String? = null,
    var spiderX: String? = null,
    var subscriptionId: String = "",
    var addedTime: Long = System.currentTimeMillis(),
    var customConfig: String? = null,
)
