/*
 * Drives the account jobs through PasarguardManager against a PasarguardBackend that setUp starts
 * fresh for each test and tearDown stops. The backend holds two servers, two free nodes, two
 * packages, two announcements, one brand under "Mkt" and a starting balance of 200,000. Most tests
 * first call signIn, which requests an OTP and verifies it with the code the backend logged for
 * that phone. Results come back as Result values, so refusals are checked through
 * exceptionOrNull()?.message and successes through getOrThrow().
 */
package com.valnebex.app.pasarguard

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import backend.PasarguardBackend
import com.valnebex.app.AngApplication
import com.valnebex.app.handler.AnnouncementWorker
import com.valnebex.app.handler.MmkvManager
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The account jobs through PasarguardManager, as a new user does them, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = AngApplication::class)
class PasarguardJobsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val pm = PasarguardManager
    private lateinit var backend: PasarguardBackend

    @Before
    fun setUp() {
        // The test WorkManager must exist before sign-in enqueues work, and the synchronous
        // executor runs that work on the calling thread, so it can be queried at once.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        backend = PasarguardBackend().apply {
            servers += listOf("vless://a1@127.0.0.1:2001?type=tcp#DE-1", "vless://a2@127.0.0.2:2002?type=ws&path=%2Fws#NL-1")
            freeNodes += listOf("vless://f1@127.0.0.3:3001?security=reality&pbk=K#Free-1", "vless://f2@127.0.0.4:3002#Free-2")
            // Sizes use shl 30, so 30L shl 30 is 30 GiB, or 32,212,254,720 bytes; both packages
            // last 86,400 seconds.
            packages += listOf(PasarguardBackend.Pkg(1, "P30", 150_000, 30L shl 30, 86_400), PasarguardBackend.Pkg(2, "P100", 400_000, 100L shl 30, 86_400))
            announcements += listOf(PasarguardBackend.Announcement(1, "A1", "c1"), PasarguardBackend.Announcement(2, "A2", "c2", pinned = true))
            brands["Mkt"] = PasarguardBackend.Brand(7, "نمونه", "Sample", telegram = "https://t.me/x")
            startBalance = 200_000
        }.start()
        // PasarguardManager is a shared object, so its baseUrl is pointed at each test's new
        // backend.
        pm.baseUrl = backend.baseUrl
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * codeFromLog reads the code the backend recorded for the phone, and getOrThrow turns any
     * failure into a test failure; the verifyOtp result is returned.
     */
    private fun signIn(phone: String = "09120000001") = runBlocking {
        pm.sendOtp(phone).getOrThrow()
        pm.verifyOtp(phone, backend.codeFromLog(phone)!!).getOrThrow()
    }

    /**
     * Titles come from every notification the shadow NotificationManager still holds, so cancelled
     * ones drop out and repeated titles collapse into one set entry.
     */
    private fun notificationTitles() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        .allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }.toSet()

    @Test
    fun signInStoresSessionSubscriptionAndServers() = runBlocking {
        assertEquals(60, pm.sendOtp("09120000001").getOrThrow().cooldown_seconds)
        // "00000" is not the code that was sent, so verification fails with the wrong-or-expired
        // message.
        assertEquals("کد تأیید نادرست یا منقضی شده است.", pm.verifyOtp("09120000001", "00000").exceptionOrNull()?.message)
        val first = pm.verifyOtp("09120000001", backend.codeFromLog("09120000001")!!).getOrThrow()
        assertTrue(first.isNew)
        assertEquals(first.subscriptionUrl, pm.getSubUrl())
        // The subscription URL is baseUrl + "/sub/" + the stored token, which ties the URL to the
        // token.
        assertEquals(first.subscriptionUrl, "${backend.baseUrl}/sub/${pm.getToken()}")
        assertEquals("09120000001", pm.getPhone())
        val guid = pm.getSubGuid()!!
        val sub = MmkvManager.decodeSubscriptions().single()
        assertEquals(guid, sub.guid)
        // A new user has no package yet, so the imported subscription's usage total is 0.
        assertEquals(0L, sub.subscription.usageInfo!!.total)
        // Each remark comes from its link's fragment, each password from its user part, and the ws
        // path is URL-decoded from %2Fws to /ws.
        val servers = MmkvManager.decodeServerList(guid).map { MmkvManager.decodeServerConfig(it)!! }
        assertEquals(listOf("DE-1", "NL-1"), servers.map { it.remarks })
        assertEquals(listOf("a1", "a2"), servers.map { it.password })
        assertEquals("/ws", servers[1].path)
        // Sign-in left the unique "announcement_updater" work enqueued.
        assertFalse(WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("announcement_updater").get().isEmpty())

        // The cooldown is zeroed so the second sendOtp inside signIn is not refused.
        backend.otpCooldownSeconds = 0
        // The same phone again is not new, its subscription guid is reused instead of a second one
        // being added, and the server count stays at 2, not 4.
        assertFalse(signIn().isNew)
        assertEquals(guid, MmkvManager.decodeSubscriptions().single().guid)
        assertEquals(2, MmkvManager.decodeAllServerList().size)

        // clearSession signs out and removes both the subscription and its servers.
        pm.clearSession()
        assertFalse(pm.isLoggedIn())
        assertTrue(MmkvManager.decodeSubscriptions().isEmpty())
        assertTrue(MmkvManager.decodeAllServerList().isEmpty())
    }

    @Test
    fun packagesAndPurchase() = runBlocking {
        signIn()
        // The balance starts at startBalance, and a user with no package reports status "on_hold".
        assertEquals(200_000L, pm.fetchSummary().getOrThrow().walletBalance)
        assertEquals("on_hold", pm.fetchSubscriptionInfo().getOrThrow().status)
        assertEquals(listOf("P30", "P100"), pm.fetchPackages().getOrThrow().map { it.name })
        // P100 costs 400,000, more than the 200,000 balance, so it is refused with the
        // insufficient-funds message.
        assertEquals("موجودی کیف پول کافی نیست.", pm.purchasePackage(2).exceptionOrNull()?.message)
        assertEquals("بسته با موفقیت فعال شد!", pm.purchasePackage(1).getOrThrow())
        val summary = pm.fetchSummary().getOrThrow()
        // P30 costs 150,000, so 200,000 − 150,000 = 50,000 remains, and the active package still
        // has its full 30 GiB.
        assertEquals(50_000L, summary.walletBalance)
        assertEquals(30L shl 30, summary.activePackage!!.remainingTrafficBytes)
        assertEquals(30L shl 30, pm.fetchSubscriptionInfo().getOrThrow().dataLimit)
        // The purchase refreshed the subscription: its usage info now carries the package's quota.
        assertEquals(30L shl 30, MmkvManager.decodeSubscriptions().single().subscription.usageInfo!!.total)
    }

    @Test
    fun cardPaymentIntents() = runBlocking {
        signIn()
        // The payment instructions name the backend's card number as the destination.
        assertEquals(backend.cardNumber, pm.fetchPaymentInstructions().getOrThrow().destinationValue)
        // 5 is below the 10,000 minimum named in the message, so the intent is refused.
        assertEquals("مبلغ باید بین 10000 و 50000000 تومان باشد.", pm.createPaymentIntent(5).exceptionOrNull()?.message)
        val paid = pm.createPaymentIntent(100_000).getOrThrow()
        // The second intent is never paid, so its status stays "pending".
        val open = pm.createPaymentIntent(70_000).getOrThrow()
        assertEquals("pending", paid.status)
        // Only the first intent is settled, so only its 100,000 is credited: 200,000 + 100,000 =
        // 300,000, and the open 70,000 adds nothing.
        backend.markPaid(paid.publicId)
        assertEquals("paid", pm.checkIntentStatus(paid.publicId).getOrThrow())
        assertEquals("pending", pm.checkIntentStatus(open.publicId).getOrThrow())
        assertEquals(300_000L, pm.fetchSummary().getOrThrow().walletBalance)
    }

    @Test
    fun announcementsSeenMarksNotificationAndWorker() = runBlocking {
        signIn()
        val list = pm.fetchAnnouncements().getOrThrow()
        assertEquals(listOf(1, 2), list.map { it.id })
        // Marking id 1 leaves id 2 unseen, so the first poll notifies A2 alone.
        pm.markAnnouncementSeen(1)
        assertTrue(pm.isAnnouncementSeen(1))
        assertFalse(pm.isAnnouncementSeen(2))
        pm.checkAndNotifyNewAnnouncements(ctx)
        assertEquals(setOf("A2"), notificationTitles())
        // Dismissed, the notified announcement does not come back on the next poll.
        ctx.getSystemService(NotificationManager::class.java)!!.cancelAll()
        // With the shade cleared, the same poll posts nothing more, so the manager remembers which
        // announcements it already notified and not only which are seen.
        pm.checkAndNotifyNewAnnouncements(ctx)
        assertEquals(emptySet<String>(), notificationTitles())
        // Marking the whole list seen covers id 2 as well.
        pm.markAllAnnouncementsSeen(list)
        assertTrue(pm.isAnnouncementSeen(2))

        backend.announcements += PasarguardBackend.Announcement(3, "A3", "c3")
        // A new announcement and a new support reply are both waiting before the worker runs.
        backend.reply(pm.getToken()!!, "پاسخ")
        val worker = TestListenableWorkerBuilder<AnnouncementWorker>(ctx).build()
        // One AnnouncementWorker run notifies both the new announcement and the support reply, and
        // A2 does not come back.
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        assertEquals(setOf("A3", "پاسخ جدید از پشتیبانی آسمان نت"), notificationTitles())
    }

    @Test
    fun supportChat() = runBlocking {
        signIn()
        // The support thread carries the backend's welcome text.
        assertEquals(backend.welcomeMessage, pm.fetchSupportMessages().getOrThrow().welcomeMessage)
        assertTrue(pm.sendSupportMessage("سلام").getOrThrow())
        // Text made only of spaces, with no image, is refused.
        assertEquals("متن پیام یا تصویر نمی‌تواند خالی باشد.", pm.sendSupportMessage("  ").exceptionOrNull()?.message)
        val image = byteArrayOf(-1, -40, 0, 13, 10, 45, 45, 1)
        // The returned URL serves the uploaded bytes back unchanged.
        val url = pm.uploadSupportImage(image, "a.jpg").getOrThrow()
        assertArrayEquals(image, OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() })
        // An empty text is accepted when an attachment URL comes with it.
        assertTrue(pm.sendSupportMessage("", url).getOrThrow())
        backend.reply(pm.getToken()!!, "اول")
        backend.reply(pm.getToken()!!, "دوم")

        // The whole thread comes back in order, the user's two messages then the two replies, and
        // the second user message holds the image URL.
        val messages = pm.checkAndNotifySupportReplies(ctx)
        assertEquals(listOf("user", "user", "support", "support"), messages.map { it.sender })
        assertEquals(url, messages[1].attachmentUrl)
        // After two polls exactly one notification is posted, and its text is the newer reply.
        pm.checkAndNotifySupportReplies(ctx)
        val posted = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(listOf("دوم"), posted.map { it.extras.getString(Notification.EXTRA_TEXT) })
    }

    @Test
    fun brandingAndFreeTier() = runBlocking {
        // Branding needs no sign-in; an unknown code fails, so getOrNull gives null.
        assertNull(pm.fetchBranding("Other").getOrNull())
        val brand = pm.fetchBranding().getOrThrow()
        // The fetched brand is kept in cachedBranding, and only its telegram link was set, so
        // telegram is enabled and the website is not.
        assertEquals(brand, pm.cachedBranding)
        assertTrue(brand.telegramEnabled && !brand.websiteEnabled)

        signIn()
        val limit = backend.dailyFreeBytes
        // A signed-in user starts with the whole daily free allowance.
        assertEquals(limit, pm.fetchFreeTierStatus().getOrThrow().remainingBytes)
        val nodes = pm.fetchFreeTierNodes().getOrThrow().nodes
        // Each free node is read from its vless link: host and port from the authority, pbk from
        // the query.
        assertEquals(listOf("127.0.0.3" to 3001, "127.0.0.4" to 3002), nodes.map { it.server to it.port })
        assertEquals("K", nodes[0].pbk)
        backend.useFree(pm.getToken()!!, limit / 4)
        // Using a quarter leaves limit / 4 * 3; with a limit of 1,000 bytes, 250 used leaves 750.
        assertEquals(limit / 4 * 3, pm.fetchFreeTierStatus().getOrThrow().remainingBytes)
        backend.useFree(pm.getToken()!!, limit)
        // Using another full limit exhausts the quota, after which fetching nodes fails with the
        // quota-used-up message.
        assertTrue(pm.fetchFreeTierStatus().getOrThrow().isExhausted)
        assertEquals("سهمیه اینترنت رایگان امروز شما تمام شده است.", pm.fetchFreeTierNodes().exceptionOrNull()?.message)
    }
}
