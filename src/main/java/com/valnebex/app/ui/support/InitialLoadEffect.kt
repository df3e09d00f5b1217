/*
 * Triggers one message load, passing false, and never repeats it.
 */
package com.valnebex.app.ui.support

internal suspend fun initialLoadEffect(loadMessages: suspend (Boolean) -> Unit) {
    loadMessages(false)
}
