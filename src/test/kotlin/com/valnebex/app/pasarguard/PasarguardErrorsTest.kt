/*
 * Pins the failure message of each PasarguardManager request against a MockWebServer that gives
 * one fixed status and body to every request. calls maps a short name to each suspend call.
 * answerAll installs a dispatcher for the chosen reply, runs every call and keeps each exception
 * message, or null on success. setUp points baseUrl at the server and saves a session with token
 * tok, so the test needing no token clears it first. Each test compares the whole map, or a
 * filtered part, with the expected messages.
 */
package com.valnebex.app.pasarguard

import com.valnebex.app.AngApplication
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The error branches of the PasarguardManager blocks, grouped by rule, against a server giving one answer. */
@RunWith(RobolectricTestRunner::class)
@Config(application = AngApplication::class)
class PasarguardErrorsTest {
    private val server = MockWebServer()
    private val pm = PasarguardManager
    /**
     * mapOf keeps insertion order, so the calls run in the order listed.
     */
    private val calls: Map<String, suspend () -> Result<*>> = mapOf(
        "summary" to { pm.fetchSummary() },
        "info" to { pm.fetchSubscriptionInfo() },
        "packages" to { pm.fetchPackages() },
        "purchase" to { pm.purchasePackage(1) },
        "instructions" to { pm.fetchPaymentInstructions() },
        "intent" to { pm.createPaymentIntent(1000) },
        "intentStatus" to { pm.checkIntentStatus("p1") },
        "announcements" to { pm.fetchAnnouncements() },
        "freeStatus" to { pm.fetchFreeTierStatus() },
        "freeNodes" to { pm.fetchFreeTierNodes() },
        "messages" to { pm.fetchSupportMessages() },
        "upload" to { pm.uploadSupportImage(byteArrayOf(1)) },
        "send" to { pm.sendSupportMessage("hi") },
        "sendOtp" to { pm.sendOtp("09120000001") },
        "verifyOtp" to { pm.verifyOtp("09120000001", "12345") },
        "branding" to { pm.fetchBranding("Mkt") },
    )

    @Before
    fun setUp() {
        server.start()
        pm.baseUrl = server.url("/").toString().trimEnd('/')
        pm.saveSession("09120000001", "tok", "u", "${pm.baseUrl}/sub/tok", "")
    }

    @After
    fun tearDown() = server.shutdown()

    /** The failure message of every call (null for a success) when the server answers [code] with [body]. */
    private fun answerAll(code: Int, body: String): Map<String, String?> {
        // Every request gets the same reply, whatever its path.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(code).setBody(body)
        }
        // The calls run one after another inside runBlocking; a success gives a null message.
        return runBlocking { calls.mapValues { it.value().exceptionOrNull()?.message } }
    }

    @Test
    fun withoutTokenNothingIsRequested() {
        pm.clearSession()
        // sendOtp, verifyOtp and branding are left out of the comparison; they are the three calls
        // that still reach the server, as requestCount 3 shows.
        val results = answerAll(200, "{}") - setOf("sendOtp", "verifyOtp", "branding")
        // The support calls use a different sign-in message from the others.
        val signInFirst = setOf("messages", "upload", "send")
        assertEquals(results.mapValues { if (it.key in signInFirst) "ابتدا وارد حساب کاربری خود شوید." else "کاربر وارد نشده است." }, results)
        assertEquals(3, server.requestCount)
    }

    @Test
    fun non2xxWithDetail() {
        // With status 400 and a detail field, these seven calls report the detail D itself; the
        // rest use fixed messages, some carrying the status code.
        val expected = listOf("purchase", "intent", "freeNodes", "upload", "send", "sendOtp", "verifyOtp").associateWith { "D" } + mapOf(
            "summary" to "خطا در دریافت وضعیت حساب (400)",
            "info" to "خطا در دریافت اشتراک (400)",
            "packages" to "خطا در بارگذاری لیست بسته‌ها.",
            "instructions" to "درگاه کارت به کارت در دسترس نیست.",
            "intentStatus" to "خطا در استعلام وضعیت پرداخت.",
            "announcements" to "خطا در بارگذاری اطلاعیه‌ها.",
            "freeStatus" to "خطا در دریافت وضعیت اینترنت رایگان (400)",
            "messages" to "خطا در دریافت پیام‌ها (400)",
            "branding" to "خطا در دریافت برند (400)",
        )
        assertEquals(expected, answerAll(400, """{"detail":"D"}"""))
    }

    @Test
    fun non2xxWithoutDetail() {
        // With 500 and a non-JSON body only these seven are compared, each falling back to a fixed
        // message, some carrying 500.
        val expected = mapOf(
            "purchase" to "خطا در خرید بسته (500)",
            "intent" to "خطا در ایجاد درخواست پرداخت.",
            "freeNodes" to "سهمیه اینترنت رایگان امروز شما به پایان رسیده است.",
            "upload" to "خطا در آپلود تصویر (500)",
            "send" to "خطا در ارسال پیام (500)",
            "sendOtp" to "خطا در ارسال کد تایید (500)",
            "verifyOtp" to "کد وارد شده نامعتبر است.",
        )
        assertEquals(expected, answerAll(500, "oops").filterKeys { it in expected })
    }

    @Test
    fun unparseable2xx() {
        // Only calls that failed stay in the compared map, so every call not listed must succeed
        // on this reply.
        val results = answerAll(200, "not json")
        assertEquals(mapOf(
            "summary" to "خطا در پردازش اطلاعات حساب.",
            "info" to "خطا در خواندن مشخصات اشتراک.",
            "instructions" to "خطا در خواندن مشخصات پرداخت.",
            "intent" to "خطا در ایجاد فاکتور شارژ.",
            "freeStatus" to "خطا در پردازش وضعیت اینترنت رایگان.",
            "freeNodes" to "خطا در دریافت سرورهای رایگان.",
            "messages" to "خطا در پردازش پیام‌های پشتیبانی.",
            "upload" to "آدرس تصویر دریافت نشد.",
            "verifyOtp" to "پاسخ نامعتبر از سرور دریافت شد.",
            "branding" to "خطا در پردازش اطلاعات برند",
        ), results.filterValues { it != null })
        // The rest read an unparseable 2xx as success: empty lists, "unknown", a default sent-code reply.
        runBlocking {
            assertEquals(emptyList<Any>(), pm.fetchAnnouncements().getOrThrow())
            assertEquals(emptyList<Any>(), pm.fetchPackages().getOrThrow())
            assertEquals("unknown", pm.checkIntentStatus("p1").getOrThrow())
            assertEquals("کد با موفقیت ارسال شد.", pm.sendOtp("09120000001").getOrThrow().message)
        }
    }
}
