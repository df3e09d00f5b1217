/*
 * Runs a support chat through PasarguardManager: a signed-out user sees a prompt that opens
 * AuthActivity, and a signed-in user sees the message list, a text box, an image picker and a send
 * button. The activity keeps a login flag that it re-reads on every resume and passes into the
 * screen, which starts its load and scroll effects only when signed in. The screen holds the
 * message list, the sending flag and the preview URL in MutableState objects that the companion
 * helpers read and write, and one loadMessages function serves the effects, the refresh button and
 * the reload after sending. Attachment images are fetched with PasarguardManager's OkHttp client,
 * scaled down, cached in memory and shown in bubbles or a full-screen preview.
 */
package com.valnebex.app.ui.support

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.valnebex.app.R
import com.valnebex.app.pasarguard.PasarguardManager
import com.valnebex.app.pasarguard.PasarguardManager.SupportMessageItem
import com.valnebex.app.ui.auth.AuthActivity
import com.valnebex.app.ui.base.BaseComponentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Support chat: the user's messages and support's replies, polled from the backend.
 */
class SupportChatActivity : BaseComponentActivity() {

    /** Re-read on resume, so signing in elsewhere shows the chat on return. */
    private val loggedIn = mutableStateOf(PasarguardManager.isLoggedIn())

    override fun onResume() {
        super.onResume()
        // Writing the state value recomposes ScreenContent, so the screen switches between the
        // sign-in prompt and the chat without restarting the activity.
        loggedIn.value = PasarguardManager.isLoggedIn()
    }

    @Composable
    override fun ScreenContent() {
        SupportChatScreen(this, loggedIn.value)
    }

    companion object {
        /** A non-empty URL opens the full-screen preview, empty closes it. */
        fun setPreviewImageUrl(state: MutableState<String>, url: String) {
            state.value = url
        }

        fun readMessages(state: MutableState<List<SupportMessageItem>>): List<SupportMessageItem> = state.value

        fun setSending(state: MutableState<Boolean>, sending: Boolean) {
            state.value = sending
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SupportChatScreen(activity: SupportChatActivity, loggedIn: Boolean) {
    val scope = rememberCoroutineScope()
    // These three stay as MutableState objects instead of delegated vars so they can be passed to
    // the companion helpers, the upload call and MessageBubble.
    val messages = remember { mutableStateOf<List<SupportMessageItem>>(emptyList()) }
    val isSending = remember { mutableStateOf(false) }
    val previewImageUrl = remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    var loadError by remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    // false: a visible load that reports errors; true: a quiet refresh (polling, after sending).
    val loadMessages: suspend (Boolean) -> Unit = { quiet ->
        if (!quiet) isLoading = true
        PasarguardManager.fetchSupportMessages().onSuccess {
            // A successful load replaces the whole list and clears any error, even on a quiet
            // load.
            messages.value = it.messages
            loadError = ""
        }.onFailure {
            // A quiet failure keeps both the old list and the old error text; a visible failure
            // shows the exception message, or a fixed fallback text when that message is null.
            if (!quiet) loadError = it.message ?: "خطا در دریافت پیام‌ها"
        }
        if (!quiet) isLoading = false
    }

    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // The caption is taken and the field cleared before the upload starts; a null uri,
            // when the picker returns nothing, does nothing at all.
            val caption = text.trim()
            text = ""
            // Set before the coroutine launches, so the attach, text and send controls are
            // disabled on the very next frame.
            SupportChatActivity.setSending(isSending, true)
            scope.launch(Dispatchers.Main) { activity.uploadPickedImage(uri, isSending, caption, loadMessages) }
        }
    }

    if (loggedIn) {
        // Keyed on Unit, so it runs once each time the signed-in branch enters composition and is
        // cancelled if the user becomes signed out.
        LaunchedEffect(Unit) { pollMessagesEffect(loadMessages) }
        // Keyed on the list size, so it re-runs when messages are added or removed, not when a
        // reload returns the same count.
        LaunchedEffect(messages.value.size) { scrollToLatestEffect(listState, messages) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("پشتیبانی") },
                navigationIcon = {
                    IconButton(onClick = { activity.finish() }) {
                        Icon(painterResource(R.drawable.ic_arrow_back_24dp), contentDescription = stringResource(R.string.acc_back))
                    }
                },
                actions = {
                    if (loggedIn) {
                        // The refresh runs in the screen's scope, so it is cancelled when the
                        // screen leaves composition.
                        IconButton(
                            onClick = { scope.launch { initialLoadEffect(loadMessages) } },
                            content = `ComposableSingletons$SupportChatActivityKt`.refreshIcon
                        )
                    }
                }
            )
        }
    ) { padding ->
        if (!loggedIn) {
            Column(
                modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)
            ) {
                Text("برای گفتگو با پشتیبانی ابتدا وارد حساب کاربری خود شوید.")
                Button(
                    onClick = { activity.startActivity(Intent(activity, AuthActivity::class.java)) },
                    content = `ComposableSingletons$SupportChatActivityKt`.signInButtonLabel
                )
            }
            // Ends the content lambda so none of the chat UI is built for a signed-out user.
            return@Scaffold
        }
        // imePadding keeps the input row above the on-screen keyboard.
        Column(modifier = Modifier.fillMaxSize().padding(padding).imePadding()) {
            if (isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (loadError.isNotEmpty()) {
                Text(loadError, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(12.dp))
            }
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
            ) {
                item(content = `ComposableSingletons$SupportChatActivityKt`.supportNoticeItem)
                // No key is given, so rows are matched by their position in the list.
                items(messages.value, contentType = NullContentTypeFunction) { msg ->
                    MessageBubble(msg, previewImageUrl)
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The GetContent launcher is asked for any image type; its result arrives in
                // pickImage above.
                IconButton(
                    onClick = { pickImage.launch("image/*") },
                    enabled = !isSending.value,
                    content = `ComposableSingletons$SupportChatActivityKt`.attachScreenshotIcon
                )
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    placeholder = `ComposableSingletons$SupportChatActivityKt`.messagePlaceholder,
                    enabled = !isSending.value,
                    maxLines = 4,
                    modifier = Modifier.weight(1f)
                )
                // isBlank rejects text that is only whitespace, while the text actually sent is
                // trimmed.
                IconButton(
                    onClick = {
                        if (text.isBlank()) {
                            Toast.makeText(activity, "متن پیام نمی‌تواند خالی باشد.", Toast.LENGTH_SHORT).show()
                            return@IconButton
                        }
                        val toSend = text.trim()
                        SupportChatActivity.setSending(isSending, true)
                        scope.launch(Dispatchers.Main) {
                            // The draft is cleared only after a successful send, so on failure the
                            // user's text stays in the field.
                            PasarguardManager.sendSupportMessage(toSend).onSuccess {
                                text = ""
                                loadMessages(true)
                            }.onFailure {
                                Toast.makeText(activity, it.message ?: "خطا در ارسال پیام", Toast.LENGTH_SHORT).show()
                            }
                            // Cleared after either outcome, so the controls come back even when
                            // sending fails.
                            SupportChatActivity.setSending(isSending, false)
                        }
                    },
                    enabled = !isSending.value
                ) {
                    // While sending, a spinner replaces the send icon inside the same disabled
                    // button.
                    if (isSending.value) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    } else {
                        Icon(painterResource(R.drawable.ic_round_send_24), contentDescription = "ارسال", tint = MaterialTheme.colorScheme.primary)
                    }
                }
            }
        }
    }

    // Full-screen preview over everything; a tap or Back closes it.
    if (previewImageUrl.value.isNotEmpty()) {
        // Registered only while a preview is open, so at other times Back keeps the activity's
        // normal behaviour.
        BackHandler { SupportChatActivity.setPreviewImageUrl(previewImageUrl, "") }
        // Placed after the Scaffold, so it is drawn on top of the whole screen.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .clickable { SupportChatActivity.setPreviewImageUrl(previewImageUrl, "") },
            contentAlignment = Alignment.Center
        ) {
            AttachmentImage(previewImageUrl.value, ContentScale.Fit, Modifier.fillMaxSize())
        }
    }
}

/** One message: the user's at the end side, support's at the start side. */
@Composable
private fun MessageBubble(msg: SupportMessageItem, previewImageUrl: MutableState<String>) {
    // Only a sender of exactly "user" counts as the user's own; any other value is shown as a
    // support message.
    val mine = msg.sender == "user"
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start
    ) {
        Card(
            modifier = Modifier.widthIn(max = 300.dp),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
            )
        ) {
            Column(modifier = Modifier.padding(10.dp)) {
                if (!mine) {
                    Text("پشتیبانی", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                }
                val attachmentUrl = msg.attachmentUrl
                if (!attachmentUrl.isNullOrBlank()) {
                    // The click action is picked by side; both actions get the attachment URL and
                    // the shared preview state.
                    val open = if (mine) OpenPreviewImageAction(attachmentUrl, previewImageUrl) else OpenPreviewImageSecondAction(attachmentUrl, previewImageUrl)
                    AttachmentImage(
                        attachmentUrl,
                        ContentScale.Crop,
                        Modifier.size(160.dp).clip(RoundedCornerShape(8.dp)).clickable(onClick = open)
                    )
                }
                // An empty text or time simply omits that line, so an image-only message shows
                // just the picture.
                if (msg.displayMessage.isNotEmpty()) {
                    Text(msg.displayMessage, style = MaterialTheme.typography.bodyMedium)
                }
                if (msg.displayTime.isNotEmpty()) {
                    Text(msg.displayTime, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

/** Loaded attachments, so polling and scrolling do not fetch them again. */
private val attachmentCache = LruCache<String, Bitmap>(20)

/** Loads [url] with OkHttp and decodes it with BitmapFactory, scaled to at most about 1280 px. */
private fun loadAttachment(url: String): Bitmap? = try {
    // Relative paths are joined to PasarguardManager.baseUrl with exactly one slash: a base ending
    // in "/" plus "/files/a.png" gives base + "/files/a.png"; any URL starting with "http", https
    // included, is used as given.
    val fullUrl = if (url.startsWith("http")) url else PasarguardManager.baseUrl.trimEnd('/') + "/" + url.trimStart('/')
    // execute blocks the calling thread; AttachmentImage calls this only on the IO dispatcher.
    PasarguardManager.httpClient.newCall(Request.Builder().url(fullUrl).build()).execute().use { response ->
        val bytes = if (response.isSuccessful) response.body?.bytes() else null
        bytes?.let {
            // This first pass reads only the image size and builds no bitmap.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(it, 0, it.size, bounds)
            var sample = 1
            // Doubles the sample size until the longer side fits 1280: a 4000×3000 image gives
            // 4000, then 2000, then 1000, so sample is 4 and the bitmap is about 1000×750. If the
            // bytes are not an image, the size reads as -1, the loop never runs and the second
            // decode returns null.
            while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 1280) sample *= 2
            BitmapFactory.decodeByteArray(it, 0, it.size, BitmapFactory.Options().apply { inSampleSize = sample })
        }
    }
} catch (_: Exception) {
    // Any exception, network or decode, gives null, which the caller shows as a failed image.
    null
}

/** An attachment image; a spinner while loading, a short text if it fails. */
@Composable
private fun AttachmentImage(url: String, contentScale: ContentScale, modifier: Modifier) {
    // null while loading, then the bitmap or a failure.
    val loaded by produceState(attachmentCache.get(url)?.let { Result.success(it) }, url) {
        // The initial value comes from the cache, so a cached URL is shown at once and never
        // fetched; a new url restarts the producer.
        if (value == null) {
            val bmp = withContext(Dispatchers.IO) { loadAttachment(url) }
            // Only successes are cached, so a failed image is tried again the next time it enters
            // composition.
            value = if (bmp != null) Result.success(bmp.also { attachmentCache.put(url, it) }) else Result.failure(Exception())
        }
    }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // A cached bitmap is drawn; null means still loading; a failure result shows the short
        // error text.
        val bmp = loaded?.getOrNull()
        when {
            bmp != null -> Image(bmp.asImageBitmap(), contentDescription = "تصویر پیوست", contentScale = contentScale, modifier = Modifier.fillMaxSize())
            loaded == null -> CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
            else -> Text("تصویر بارگذاری نشد", style = MaterialTheme.typography.labelSmall)
        }
    }
}
