package com.valnebex.app.ui.support

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** یک بار پیام‌ها را بارگذاری می‌کند، سپس تا فعال بودن scope هر ۳٫۵ ثانیه دوباره می‌خواند. */
internal suspend fun CoroutineScope.pollMessagesEffect(loadMessages: suspend (Boolean) -> Unit) {
    // The first load passes false and every later poll passes true, so the callback can tell the
    // initial fetch from a refresh.
    loadMessages(false)
    while (isActive) {
        delay(3500)
        loadMessages(true)
    }
}
