/*
 * Robolectric Compose tests of SupportChatActivity against a PasarguardBackend served on loopback.
 * Each test instance starts the backend and seeds user "tok" with a three-message conversation:
 * user, support reply, user. It then points PasarguardManager at the backend and saves a session,
 * all before the compose rule launches the activity; the backend is stopped after each test.
 * Screen nodes are found by their Persian text or content description. The tests check both what
 * the screen shows and what the backend stored or logged.
 */
package com.valnebex.app.ui.support

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import backend.PasarguardBackend
import com.valnebex.app.pasarguard.PasarguardManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class SupportChatActivityTest {
    /**
     * A property initializer, so the backend is running and seeded before JUnit applies the rule
     * and launches the activity.
     */
    private val backend = PasarguardBackend().start().apply {
        users["tok"] = PasarguardBackend.User("09120000000", "tok", "u", "", 0).apply {
            messages += mapOf("id" to 1, "sender" to "user", "text" to "سلام، وصل نمی‌شوم", "created_at" to "2025-01-02T10:00:00Z")
        }
        reply("tok", "برنامه را به‌روز کنید")
        users.getValue("tok").messages += mapOf("id" to 3, "sender" to "user", "text" to "درست شد، ممنون")
    }.also {
        // baseUrl carries the port the backend picked when it started on port 0.
        PasarguardManager.baseUrl = it.baseUrl
        // The subscription URL ends in /sub/tok, the path the backend routes to the user keyed
        // "tok".
        PasarguardManager.saveSession("09120000000", "tok", "u", "${it.baseUrl}/sub/tok", "")
    }
    @get:Rule val rule = createAndroidComposeRule<SupportChatActivity>()

    @After fun down() = backend.stop()

    /**
     * Read live from the backend, so assertions see exactly what the app posted.
     */
    private val messages get() = backend.users.getValue("tok").messages
    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size
    /**
     * Polls for up to 10 s. Each poll first waits for Compose and the looper to go idle, so the
     * condition sees settled UI.
     */
    private fun waitFor(cond: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); cond() }
    private fun send() = rule.onNodeWithContentDescription("ارسال").performClick()
    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextInput(text)

    @Test fun readsTheConversationAndANewReplyArrivesByPolling() {
        // Waiting for the last seeded message means the first load of the conversation has
        // finished.
        waitFor { count("درست شد، ممنون") == 1 }
        assertEquals(1, count("سلام، وصل نمی‌شوم"))
        // The seeded created_at value is expected on screen verbatim, exactly once.
        assertEquals(1, count("2025-01-02T10:00:00Z"))
        assertEquals(1, count("برنامه را به‌روز کنید"))
        assertEquals(2, count("پشتیبانی")) // top bar + the one support reply
        assertEquals(1, count("پیام\u200cهای شما برای واحد پشتیبانی در بله ارسال شده و پاسخ در این صفحه دریافت خواهد شد."))

        // This reply is added only on the backend. Advancing the Compose clock by 3600 ms lets the
        // screen's periodic refresh fetch it.
        backend.reply("tok", "سرور جدید اضافه شد")
        rule.mainClock.advanceTimeBy(3600)
        waitFor { count("سرور جدید اضافه شد") == 1 }
        // Three now: the top bar plus the two support replies.
        assertEquals(3, count("پشتیبانی"))
    }

    @Test fun sendsTwoTextsAndRefusesABlankOne() {
        waitFor { count("درست شد، ممنون") == 1 }
        // A text of only spaces must be refused with a toast. The backend still holds its three
        // seeded messages, so nothing was posted.
        type("   ")
        send()
        rule.waitForIdle()
        assertEquals("متن پیام نمی‌تواند خالی باشد.", ShadowToast.getTextOfLatestToast())
        assertEquals(3, messages.size)

        type("پیام اول")
        send()
        // Also waits for the input hint to show once, meaning the field was cleared after sending
        // and the next typed text starts empty.
        waitFor { count("پیام اول") == 1 && count("پیام خود را بنویسید...") == 1 }
        type("پیام دوم")
        send()
        waitFor { count("پیام دوم") == 1 }
        // drop(3) skips the seeded messages; the two new ones must arrive in the order they were
        // sent.
        assertEquals(listOf("پیام اول", "پیام دوم"), messages.drop(3).map { it["text"] })
    }

    @Test fun sendsImagesWithAndWithoutCaptionAndPreviewsOne() {
        waitFor { count("درست شد، ممنون") == 1 }
        val activity = rule.activity
        // An 8x8 PNG in the cache directory serves as the file the picker returns.
        val file = File(activity.cacheDir, "shot.png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Clicks the attach button, checks that an ACTION_GET_CONTENT picker was launched, then
        // feeds the file's Uri back as an OK result.
        fun attach() {
            rule.onNodeWithContentDescription("ارسال اسکرین\u200cشات").performClick()
            val pick = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }

        // With text in the field, the picked image is sent together with that text. The second
        // attach below has an empty field, so it is saved with an empty text.
        type("خطای اتصال")
        attach()
        waitFor { count("خطای اتصال") == 1 }
        attach()
        waitFor { rule.onAllNodesWithContentDescription("تصویر پیوست").fetchSemanticsNodes().size == 2 }
        assertEquals(listOf("خطای اتصال", ""), messages.drop(3).map { it["text"] })
        // Each sent message must carry an attachment_url, which the backend's image upload
        // returns.
        messages.drop(3).forEach { assertNotNull(it["attachment_url"]) }

        // Tapping the first thumbnail adds a third node with the same description, the preview.
        // Tapping that third node then closes it, leaving two.
        rule.onAllNodesWithContentDescription("تصویر پیوست")[0].performClick()
        waitFor { rule.onAllNodesWithContentDescription("تصویر پیوست").fetchSemanticsNodes().size == 3 }
        rule.onAllNodesWithContentDescription("تصویر پیوست")[2].performClick()
        waitFor { rule.onAllNodesWithContentDescription("تصویر پیوست").fetchSemanticsNodes().size == 2 }
        // At least two GET requests under /uploads/ in the backend log show the images were loaded
        // from the URLs the upload returned.
        assertTrue(backend.log.count { it.startsWith("GET /uploads/") } >= 2)
    }
}
