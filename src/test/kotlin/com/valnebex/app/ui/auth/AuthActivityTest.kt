/*
 * Runs AuthActivity's phone-and-code sign-in against a PasarguardBackend holding two vless servers
 * and a 2-second OTP cooldown. The backend starts while the class is built, so baseUrl is set
 * before the rule launches the activity. sendCode types the phone and an optional referral, then
 * waits for a new OTP line in the backend log. verify enters the code and checks that the activity
 * finished, MainActivity opened, both servers were stored and the user is signed in.
 */
package com.valnebex.app.ui.auth

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import backend.PasarguardBackend
import com.google.zxing.client.android.Intents
import com.valnebex.app.handler.MmkvManager
import com.valnebex.app.pasarguard.PasarguardManager
import com.valnebex.app.ui.main.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AuthActivityTest {
    private val backend = PasarguardBackend().start().apply {
        servers += "vless://11111111-1111-1111-1111-111111111111@127.0.0.1:10443?security=none&type=tcp#DE-1"
        servers += "vless://22222222-2222-2222-2222-222222222222@127.0.0.1:10444?security=none&type=tcp#NL-1"
        otpCooldownSeconds = 2
    }.also { PasarguardManager.baseUrl = it.baseUrl }
    @get:Rule val rule = createAndroidComposeRule<AuthActivity>()

    @After fun down() = backend.stop()

    /**
     * Compose is idled on every poll, so results of background calls are drawn before cond is
     * read.
     */
    private fun waitFor(cond: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); cond() }
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun type(field: String, text: String) = rule.onNodeWithText(field).performTextInput(text)
    /**
     * The trailing space stops one phone from matching a longer one that starts with it.
     */
    private fun otps(phone: String) = backend.log.count { it.startsWith("OTP $phone ") }

    private fun sendCode(phone: String, referral: String = "") {
        type("شماره موبایل", phone)
        if (referral.isNotEmpty()) type("کد یا شناسه نماینده (اختیاری)", referral)
        // Counting before the click makes the wait pass only on a new OTP, not on one from an
        // earlier send.
        val before = otps(phone)
        click("ارسال کد تایید")
        waitFor { otps(phone) > before && shown("کد تایید ۵ رقمی") }
    }

    /** Types [code], verifies, and checks MainActivity opened with the subscription's two servers. */
    private fun verify(code: String, welcome: String) {
        // The activity is held so its started intent can still be read once it has finished.
        val activity = rule.activity
        type("کد تایید ۵ رقمی", code)
        click("تایید و ورود")
        waitFor { activity.isFinishing }
        assertEquals(welcome, ShadowToast.getTextOfLatestToast())
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // Two servers match the two vless links the backend holds.
        assertEquals(2, MmkvManager.decodeServerList(PasarguardManager.getSubGuid()!!).size)
        assertTrue(PasarguardManager.isLoggedIn())
    }

    private val newUser = "ثبت\u200cنام شما با موفقیت انجام شد! اشتراک فعال و سرورها بارگذاری شدند."

    @Test fun newNumberWithReferralSignsUpAfterAWrongCode() {
        sendCode("09121111111", "Agent7")
        type("کد تایید ۵ رقمی", "00000")
        click("تایید و ورود")
        waitFor { shown("کد تأیید نادرست یا منقضی شده است.") }
        // After the wrong code shows its error, the field is cleared so the right code replaces
        // it.
        rule.onNodeWithText("00000").performTextClearance()
        verify(backend.codeFromLog("09121111111")!!, newUser)
        // The referral typed at sign-up is stored as the new user's ref.
        assertEquals("Agent7", backend.users.values.single().ref)
    }

    @Test fun newNumberWithoutReferralUsesTheResellerCode() {
        sendCode("09122222222")
        verify(backend.codeFromLog("09122222222")!!, newUser)
        // With no referral typed, the reseller code is sent as ref.
        assertEquals(PasarguardManager.getResellerCode(), backend.users.values.single().ref)
    }

    @Test fun returningUserIsWelcomedBack() {
        // A user already exists for this phone, so verification welcomes them back and no second
        // user is created.
        backend.users["tok"] = PasarguardBackend.User("09123333333", "tok", "u", "", 0)
        sendCode("09123333333")
        verify(backend.codeFromLog("09123333333")!!, "خوش آمدید! اشتراک و سرورهای شما بارگذاری شدند.")
        assertEquals(1, backend.users.size)
    }

    @Test fun resendAfterTheCountdownThenChangeNumber() {
        sendCode("09124444444")
        rule.onNodeWithText("ارسال مجدد کد").assertIsNotEnabled()
        // Three 1,100 ms steps of the compose clock make 3,300 ms, past the 2 s countdown, which
        // enables resend.
        repeat(3) { rule.mainClock.advanceTimeBy(1100); rule.waitForIdle() }
        rule.onNodeWithText("ارسال مجدد کد").assertIsEnabled()
        Thread.sleep(2100) // the backend's own cooldown runs in real time
        click("ارسال مجدد کد")
        // The resend logs a second OTP and restarts the countdown.
        waitFor { otps("09124444444") == 2 }
        rule.onNodeWithText("ارسال مجدد کد").assertIsNotEnabled()

        click("تغییر شماره موبایل")
        // The phone field still holds the old number after changing number, so it is cleared
        // before the new one is typed.
        rule.onNodeWithText("09124444444").performTextClearance()
        sendCode("09125555555")
        verify(backend.codeFromLog("09125555555")!!, newUser)
        assertEquals("09125555555", PasarguardManager.getPhone())
    }

    @Test fun emptyPhoneSendsNothingAndGuestOpensMainSignedOut() {
        click("ارسال کد تایید")
        waitFor { shown("شماره موبایل را وارد کنید.") }
        // An empty phone sends nothing: no OTP and no POST line appears in the log.
        assertFalse(backend.log.any { it.startsWith("OTP") || it.startsWith("POST") })

        val activity = rule.activity
        // Guest entry opens MainActivity and finishes the activity without signing in.
        click("ورود بدون حساب / ادامه به عنوان مهمان")
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
        assertFalse(PasarguardManager.isLoggedIn())
    }

    @Test fun scanIconPutsTheTrimmedCodeIntoTheEmptyReferralField() {
        rule.onNodeWithContentDescription("Scan QR").performClick()
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        // The scan result " Agent9\n" lands trimmed in the referral field, and clearing the field
        // brings the scan icon back.
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, " Agent9\n"))
        rule.onNodeWithText("Agent9").assertExists()
        rule.onNodeWithContentDescription("Clear").performClick()
        rule.onNodeWithContentDescription("Scan QR").assertExists()
    }
}
