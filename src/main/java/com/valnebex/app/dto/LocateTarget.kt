package com.valnebex.app.dto

/** A server to scroll to in a group's page. */
data class LocateTarget(val groupId: String, val serverGuid: String)
