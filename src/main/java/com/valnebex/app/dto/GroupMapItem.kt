package com.valnebex.app.dto

/** One tab of the server list: a subscription group. */
data class GroupMapItem(val id: String, val remarks: String)
