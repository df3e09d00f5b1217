/*
 * Drives AccountActivity for a user that the fixture signs in with an empty wallet, plus a monthly
 * package priced 100,000. Each test opens the screen from MainActivity's drawer and builds the
 * started intent with Robolectric. It then waits for the amount-range hint as the sign that the
 * screen has loaded. One test tops up by card, polls until the payment is confirmed and buys the
 * package; the other checks which amounts are refused on the device and which reach the backend.
 */
package com.valnebex.app.ui.account

import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import backend.PasarguardBackend
import com.valnebex.app.ui.main.MainActivity
import com.valnebex.app.ui.main.MainFixture
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The account screen, opened from MainActivity's drawer header by a signed-in user with an empty wallet. */
@RunWith(RobolectricTestRunner::class)
class AccountActivityTest {
    private val f = MainFixture().apply {
        signIn(wallet = 0)
        // The package costs 100,000 for 10 GiB over 30 × 86,400 seconds, that is 30 days.
        backend.packages += PasarguardBackend.Pkg(7, "بسته ماهانه", 100_000, 10L shl 30, 30 * 86_400)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = f.close()

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    // Robolectric's touches reach only the first window: the account screen's click actions are run directly.
    private fun click(text: String) = rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    private fun pay(amount: String) {
        // The amount is the screen's only editable field.
        rule.onNode(hasSetTextAction()).performTextReplacement(amount)
        click("ایجاد درخواست پرداخت")
    }
    /**
     * Counts the intent-creation requests the backend logged under /sub/tok.
     */
    private fun intentPosts() = f.backend.log.count { it.startsWith("POST /sub/tok/payments/intents") }

    private fun open() {
        rule.onNodeWithContentDescription("باز کردن منو").performClick()
        rule.onNodeWithText("مشاهده حساب و خدمات ❯").performScrollTo().performClick()
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(AccountActivity::class.java.name, intent.component?.className)
        Robolectric.buildActivity(AccountActivity::class.java, intent).setup()
        waitFor("مبلغ مجاز: 10,000 تا 50,000,000 تومان")
    }

    @Test
    fun topsUpByCardAndBuysAPackageWithTheNewBalance() {
        open()
        listOf("نام کاربری: u1", "شماره موبایل: 09120000001", "موجودی کیف پول: 0 تومان", "اشتراک (on_hold)").forEach(::waitFor)
        waitFor("کد معرف: U1")
        click("کپی لینک دعوت")
        val clip = rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        // The copied invite link is the backend's baseUrl with ref set to the referral code shown.
        assertEquals("${f.backend.baseUrl}/?ref=U1", clip)

        // The amount is typed in Persian digits and shown as 100,000, so the screen reads it as
        // 100000.
        pay("۱۰۰۰۰۰")
        waitFor("مبلغ قابل پرداخت: 100,000 تومان")
        waitFor("واریز به کارت: 6037990000000000")
        // Advancing the compose clock 3 s triggers the status poll, which shows up as a GET in the
        // log.
        rule.mainClock.advanceTimeBy(3_000)
        rule.waitUntil(10_000) { f.backend.log.any { it.startsWith("GET /sub/tok/payments/intents/") } }
        // The intent id is the last path segment of the latest status GET, cut before the space.
        val id = f.backend.log.last { it.startsWith("GET /sub/tok/payments/intents/") }.substringAfterLast('/').substringBefore(' ')
        // The tracking code is the id's first 8 characters in upper case.
        waitFor("کد پیگیری: " + id.take(8).uppercase())
        f.backend.markPaid(id)
        // After markPaid, the next poll reports the payment as confirmed and the balance as
        // 100,000.
        rule.mainClock.advanceTimeBy(3_000)
        waitFor("پرداخت تأیید شد")
        waitFor("موجودی کیف پول: 100,000 تومان")

        // Buying spends 100,000: the wallet drops to 0 and the subscription becomes active.
        click("خرید")
        waitFor("بسته با موفقیت فعال شد!")
        listOf("بسته فعال: بسته ماهانه", "موجودی کیف پول: 0 تومان", "اشتراک (active)").forEach(::waitFor)
    }

    @Test
    fun anEmptyOrOutOfRangeAmountSendsNothingAndTheServersRefusalIsShown() {
        open()
        val range = "مبلغ باید بین 10,000 و 50,000,000 تومان باشد."
        // 9,999 and 50,000,001 fall outside 10,000–50,000,000, and an empty field has its own
        // message; all three are refused on the device.
        pay("9999")
        waitFor(range)
        pay("")
        waitFor("مبلغ را وارد کنید.")
        pay("50000001")
        waitFor(range)
        // With the backend minimum raised to 20,000, 15,000 passes the local check and is sent,
        // and the server's message, without separators, is shown; that is the single POST counted.
        f.backend.minAmount = 20_000
        pay("15000")
        waitFor("مبلغ باید بین 20000 و 50000000 تومان باشد.")
        assertEquals(1, intentPosts())
    }
}
