package com.valnebex.app.ui.support

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.valnebex.app.pasarguard.PasarguardManager
import kotlinx.coroutines.delay

/**
 * اسکرول به آخرین پیام پس از تأخیری کوتاه؛ خطای اسکرول نادیده گرفته می‌شود.
 */
internal suspend fun scrollToLatestEffect(
    listState: LazyListState,
    messagesState: MutableState<List<PasarguardManager.SupportMessageItem>>,
) {
    // Nothing to scroll to when the list is empty, so the delay and scroll are skipped.
    if (SupportChatActivity.readMessages(messagesState).isEmpty()) return
    // The short wait lets the list lay out the new items before totalItemsCount is read.
    delay(80)
    try {
        // coerceAtLeast keeps the index at 0 when the layout still reports no items, e.g. 0 items
        // gives index 0, 5 items gives index 4.
        val last = listState.layoutInfo.totalItemsCount.coerceAtLeast(1) - 1
        listState.animateScrollToItem(last)
    } catch (_: Exception) {
    }
}
