/*
 * Drives MainActivity's drawer into the routing-rule and settings screens using the fixture f. It
 * checks each change in MmkvManager, in the core config built for "Berlin 1", or on the local
 * proxy ports once connected. The compose rule hosts MainActivity; screens it starts are read from
 * the shadow application's next started intent and built with Robolectric. In the Iran-direct
 * test, GeoFiles serves the geo files, and a flag flipped between attempts decides whether they
 * are served.
 */
package com.valnebex.app.ui

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.valnebex.app.core.CoreConfigManager
import com.valnebex.app.dto.entities.RulesetItem
import com.valnebex.app.handler.IranDirectManager
import com.valnebex.app.dto.UrlContentRequest
import com.valnebex.app.handler.MmkvManager
import com.valnebex.app.handler.SettingsManager
import com.valnebex.app.ui.main.GeoFiles
import com.valnebex.app.ui.main.MainActivity
import com.valnebex.app.ui.main.MainFixture
import com.valnebex.app.ui.routing.RoutingEditActivity
import com.valnebex.app.ui.routing.RoutingSettingActivity
import com.valnebex.app.ui.settings.SettingsActivity
import com.valnebex.app.util.HttpUtil
import java.io.DataInputStream
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URI
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The drawer's routing and settings screens; geo files come from a TLS server on 127.0.0.1:443 (files.example). */
@RunWith(RobolectricTestRunner::class)
class RoutingAndSettingsTest {
    companion object {
        /**
         * Touching GeoFiles runs its object initializer when the test class loads, before any
         * test.
         */
        init { GeoFiles }
    }

    private val f = MainFixture()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Only the geo-file test sets this, hence the null-safe shutdown.
     */
    private var web: MockWebServer? = null

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() {
        f.close()
        web?.shutdown()
    }

    /** Robolectric's touches reach only the first window: other screens' click actions are run directly. */
    private fun tap(node: SemanticsNodeInteraction) = node.performSemanticsAction(SemanticsActions.OnClick).also { rule.waitForIdle() }
    /**
     * Finds an editable field by its label text.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    /** Opens [type] through the drawer entry [label]. */
    private fun <T : Activity> drawer(label: String, type: Class<T>) = open(type) {
        rule.onNodeWithContentDescription("باز کردن منو").performClick()
        rule.onNodeWithText(label).performScrollTo().performClick()
    }

    /** Runs [action] and starts the activity it asked for, which must be a [type]. */
    private fun <T : Activity> open(type: Class<T>, action: () -> Unit) = action().let {
        rule.waitForIdle()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        Robolectric.buildActivity(type, intent).setup().also { rule.waitForIdle() }
    }

    /**
     * The config for the fixture's "Berlin 1" server shows which routing rules reach the core.
     */
    private fun config() = CoreConfigManager.getV2rayConfig(app, f.guids.getValue("Berlin 1")).content

    @Test
    fun ruleIsAddedEditedSwitchedOffAndDeleted() {
        val list = drawer("قوانین مسیریابی", RoutingSettingActivity::class.java)
        var editor = open(RoutingEditActivity::class.java) { tap(rule.onNodeWithContentDescription("افزودن قانون")) }
        field("نام قانون").performTextReplacement("Ads")
        tap(rule.onNodeWithContentDescription("ذخیره"))
        // A name alone is refused with a toast asking for at least one domain or IP.
        assertEquals("دست‌کم یک دامنه یا IP وارد کنید", ShadowToast.getTextOfLatestToast())
        // The blank line is dropped and " tracker.example " trimmed, giving
        // ["ads.example","tracker.example"] in the config below.
        field("دامنه‌ها (هر خط یکی)").performTextReplacement("ads.example\n\n tracker.example ")
        tap(rule.onNodeWithText("block"))
        tap(rule.onNodeWithContentDescription("ذخیره"))
        assertTrue(editor.get().isFinishing)
        // The editor is torn down and the list paused and resumed so it reloads with the saved
        // rule.
        editor.pause().stop().destroy()
        list.pause().resume()
        rule.onNodeWithText("block").assertExists()
        assertTrue(config().contains("""{"type":"field","domain":["ads.example","tracker.example"],"outboundTag":"block"}"""))

        editor = open(RoutingEditActivity::class.java) { tap(rule.onNodeWithContentDescription("ویرایش")) }
        // Replacing the IPs and choosing direct yields an ip field rule with the direct outbound.
        field("IPها (هر خط یکی)").performTextReplacement("192.0.2.0/24")
        tap(rule.onNodeWithText("direct"))
        tap(rule.onNodeWithContentDescription("ذخیره"))
        editor.pause().stop().destroy()
        list.pause().resume()
        assertTrue(config().contains("""{"type":"field","ip":["192.0.2.0/24"],"outboundTag":"direct"}"""))

        // Tapping the rule's name switches it off, stores enabled = false and drops its domains
        // from the config.
        tap(rule.onNodeWithText("Ads"))
        rule.onNodeWithText("Ads").assertIsOff()
        assertFalse(MmkvManager.decodeRoutingRulesets()!!.single().enabled)
        assertFalse(config().contains("ads.example"))

        editor = open(RoutingEditActivity::class.java) { tap(rule.onNodeWithContentDescription("ویرایش")) }
        // The delete icon opens a confirmation whose button has the same text, so two taps are
        // needed; the editor then finishes and the stored list is empty.
        tap(rule.onNodeWithContentDescription("حذف"))
        tap(rule.onNodeWithText("حذف"))
        assertTrue(editor.get().isFinishing)
        assertEquals(emptyList<RulesetItem>(), MmkvManager.decodeRoutingRulesets())
    }

    @Test
    fun httpPortIsServedOnTheNextConnectAndABadPortRefused() {
        drawer("تنظیمات", SettingsActivity::class.java)
        val port = f.lo.deadPort()
        // The HTTP port is set before connecting, so the connection uses it.
        field("پورت HTTP").performTextReplacement("$port")
        f.signIn()
        rule.onNodeWithContentDescription("اتصال").performClick()
        f.lo.until { f.lo.drive(); MmkvManager.isServiceRunning() }
        val viaHttp = OkHttpClient.Builder().proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port))).build()
        // A request through an HTTP proxy on that port returns "hello", which shows the connection
        // used the new port.
        assertEquals("hello", viaHttp.newCall(Request.Builder().url(f.lo.url("/a")).build()).execute().body!!.string())

        // 70000 is outside 1–65535, so the error shows and pref_http_port keeps the earlier port.
        field("پورت HTTP").performTextReplacement("70000")
        rule.onNodeWithText("پورت باید عددی از 1 تا 65535 باشد").assertExists()
        assertEquals(port, MmkvManager.decodeSettingsInt("pref_http_port"))
    }

    @Test
    fun socksLoginIsRequiredBySocksAndHttpPorts() {
        drawer("تنظیمات", SettingsActivity::class.java)
        // The SOCKS login must be set before connecting so that both local ports use it.
        field("نام کاربری SOCKS").performTextReplacement("me")
        field("رمز SOCKS").performTextReplacement("secret")
        f.signIn()
        rule.onNodeWithContentDescription("اتصال").performClick()
        f.lo.until { f.lo.drive(); MmkvManager.isServiceRunning() }

        /** Greets the SOCKS port offering [methods]; with a login, sends it and a CONNECT to the web server. */
        fun socks(methods: ByteArray, login: ByteArray? = null) = Socket("127.0.0.1", SettingsManager.getSocksPort()).use { s ->
            s.soTimeout = 5000
            val out = s.getOutputStream()
            val input = DataInputStream(s.getInputStream())
            // SOCKS5 greeting: version 5, the method count, then the methods; byte 1 of the
            // two-byte reply is the method the server chose.
            out.write(byteArrayOf(5, methods.size.toByte()) + methods)
            val method = ByteArray(2).also { input.readFully(it) }[1]
            // "method n" is returned when no login is given or password auth was not chosen,
            // "refused" on a failed login, and otherwise the web server's body.
            if (login == null || method != 2.toByte()) return@use "method $method"
            out.write(login)
            // The login reply must carry version 1 and status 0 for success.
            if (input.readUnsignedByte() != 1 || input.readUnsignedByte() != 0) return@use "refused"
            val port = URI(f.lo.url("/")).port
            out.write(byteArrayOf(5, 1, 0, 1, 127, 0, 0, 1, (port shr 8).toByte(), port.toByte()))
            // The reply for an IPv4 address is 10 bytes and is skipped.
            input.readFully(ByteArray(10))
            // HTTP/1.0 makes the server close after replying, so readBytes reads to the end, and
            // the body follows the blank line.
            out.write("GET /a HTTP/1.0\r\n\r\n".toByteArray())
            String(input.readBytes()).substringAfter("\r\n\r\n")
        }
        // Username/password request: version 1, the username length 2, "me", the password length,
        // then the password.
        fun login(pass: String) = byteArrayOf(1, 2) + "me".toByteArray() + byteArrayOf(pass.length.toByte()) + pass.toByteArray()
        // Offering only no-auth gets 0xFF, read as the signed byte -1, because a login is
        // required.
        assertEquals("method -1", socks(byteArrayOf(0)))
        assertEquals("refused", socks(byteArrayOf(0, 2), login("wrong!")))
        assertEquals("hello", socks(byteArrayOf(0, 2), login("secret")))

        val port = SettingsManager.getHttpPort()
        // HttpUtil sends the same login through the HTTP port and gets the page; without a login
        // the proxy answers 407.
        assertEquals("hello", HttpUtil.getUrlContent(UrlContentRequest(f.lo.url("/a"), 5000, port, "me", "secret")))
        val noLogin = OkHttpClient.Builder().proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port))).build()
        assertEquals(407, noLogin.newCall(Request.Builder().url(f.lo.url("/a")).build()).execute().use { it.code })
    }

    @Test
    fun iranSwitchFirstDownloadsTheGeoFilesAndStaysOffWhenThatFails() {
        // A user rule is stored first so that the Iran rule's position can be checked against it.
        MmkvManager.encodeRoutingRulesets(listOf(RulesetItem(id = "u", name = "Mine", domain = listOf("a.example"))))
        var serve = false
        // The lambda reads serve on each call, so flipping it later decides whether the next
        // download succeeds.
        web = GeoFiles.serve { serve }
        drawer("تنظیمات", SettingsActivity::class.java)
        val iran = rule.onNodeWithText("سایت‌ها و IPهای ایرانی بدون پروکسی")
        tap(iran)
        f.lo.until { ShadowToast.getTextOfLatestToast() != null }
        // The first download fails at geosite.dat, and both the switch and IranDirectManager's
        // flag stay off.
        assertEquals("خطا در دانلود فایل geosite.dat", ShadowToast.getTextOfLatestToast())
        iran.assertIsOff()
        assertFalse(IranDirectManager.isIranDirectRoutingEnabled())

        serve = true
        tap(iran)
        f.lo.until { IranDirectManager.isIranDirectRoutingEnabled() }
        rule.waitForIdle()
        // With the files served, the switch turns on and the geo files are present on the device.
        assertTrue(IranDirectManager.areIranGeoFilesPresent(app))
        iran.assertIsOn()

        drawer("قوانین مسیریابی", RoutingSettingActivity::class.java)
        val top = { t: String -> rule.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top }
        // The Iran rule is listed above Mine, and only one of the two rows has an edit icon.
        assertTrue(top("دایرکت سایت‌ها و IPهای ایرانی") < top("Mine"))
        rule.onAllNodesWithContentDescription("ویرایش").assertCountEquals(1)
    }
}
