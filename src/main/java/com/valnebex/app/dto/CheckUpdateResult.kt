/*
 * Outcome of an update check: availability, optional release details, force flag and error text.
 */
package com.valnebex.app.dto

data class CheckUpdateResult(
    val hasUpdate: Boolean,
    val latestVersion: String? = null,
    val changelog: String? = null,
    val downloadUrl: String? = null,
    val title: String? = null,
    val isForce: Boolean = false,
    val errorMessage: String? = null,
)
