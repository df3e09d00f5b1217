package com.valnebex.app.dto.entities

/** A stored server under its guid. */
data class ServersCache(val guid: String, val profile: ProfileItem)
