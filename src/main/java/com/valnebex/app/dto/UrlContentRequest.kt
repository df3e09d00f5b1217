package com.valnebex.app.dto

/** A GET of [url]; through the local HTTP inbound on 127.0.0.1:[httpPort] when it is above 0. */
data class UrlContentRequest(
    val url: String,
    val timeout: Int,
    val httpPort: Int = 0,
    val username: String? = null,
    val password: String? = null,
)
