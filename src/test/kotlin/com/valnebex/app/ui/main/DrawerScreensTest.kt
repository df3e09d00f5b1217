/*
 * Opens three secondary screens from MainActivity's drawer over MainFixture's data and checks what
 * each does. open() starts MainActivity, picks a drawer item, takes the recorded intent, destroys
 * MainActivity and then builds the started activity from that intent, so the empty compose rule
 * always sees one screen at a time. Most checks read settings directly through MmkvManager. The
 * assets test serves geo files through GeoFiles and gates them on the geoUp flag, so it can see a
 * failed download first and then a working one.
 */
package com.valnebex.app.ui.main

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.valnebex.app.handler.MmkvManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The per-app proxy, subscription groups and asset files screens, opened from MainActivity's drawer. */
@RunWith(RobolectricTestRunner::class)
class DrawerScreensTest {
    private val f = MainFixture()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The real clipboard, used to check the per-app export and to seed the import.
     */
    private val clipboard = app.getSystemService(ClipboardManager::class.java)!!

    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun tearDown() = f.close()

    private fun click(text: String) = rule.onNodeWithText(text).performClick().also { rule.waitForIdle() }
    /**
     * Opens the overflow menu, then clicks the given item and waits for idle.
     */
    private fun more(item: String) = rule.onNodeWithContentDescription("بیشتر").performClick().also { click(item) }
    /**
     * Waits up to 20 seconds, enough for work done off the main thread.
     */
    private fun shown(text: String) = rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Picks [label] in the main screen's drawer, then shows the screen it started in place of the main screen. */
    private fun open(label: String) {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        rule.onNodeWithContentDescription("باز کردن منو").performClick()
        rule.onNodeWithText(label).performScrollTo().performClick()
        val intent = shadowOf(main.get()).nextStartedActivity
        // Torn down so that only the started screen is left for the rule to find.
        main.pause().stop().destroy()
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup()
    }

    @Test
    fun perAppProxySelectsInvertsExportsImportsAndPicksIranianApps() {
        // Three installed apps; only the ir. package is later chosen by the automatic pick.
        listOf("com.example.notes" to "Notes", "com.example.game" to "Game", "ir.bank.app" to "Bank").forEach { (name, label) ->
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = label }
            })
        }
        open("پروکسی برنامه‌ها")
        // Read fresh on each call, so each assert sees the set as saved at that point.
        val picked = { MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set") }
        shown("Notes")
        click("Notes")
        click("Game")
        assertEquals(setOf("com.example.notes", "com.example.game"), picked())
        more("معکوس کردن انتخاب")
        // Inverting over three apps turns {notes, game} into {bank}.
        assertEquals(setOf("ir.bank.app"), picked())
        more("خروجی به کلیپ‌بورد")
        assertEquals("ir.bank.app", clipboard.primaryClip!!.getItemAt(0).text)
        clipboard.setPrimaryClip(ClipData.newPlainText("", "com.example.game\ncom.not.installed"))
        more("ورود از کلیپ‌بورد")
        // Importing keeps only installed packages, so the uninstalled name is dropped.
        assertEquals(setOf("com.example.game"), picked())

        more("انتخاب خودکار برنامه‌ها")
        // The list reloads on the main thread after the selection is saved.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Bank") and isOn()).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(setOf("com.example.game", "ir.bank.app"), picked())
        // The automatic pick also turns bypass mode on.
        rule.onNodeWithText("حالت دور زدن", substring = true).assertIsOn()

        rule.onNodeWithContentDescription("جستجو").performClick()
        // The capitalised query still finds Bank and hides Notes.
        rule.onNode(hasSetTextAction()).performTextInput("BANK")
        rule.waitForIdle()
        rule.onNodeWithText("Notes").assertDoesNotExist()
        rule.onNodeWithText("ir.bank.app").assertExists()
    }

    @Test
    fun subscriptionGroupsAreListedAndUpdateBringsTheBackendsServers() {
        f.signIn()
        open("گروه‌های اشتراک")
        shown("Sub A")
        rule.onNodeWithText("Sub B").assertExists()
        rule.onNodeWithText("محلی", substring = true).assertExists()
        // Exactly two groups start with three servers each.
        rule.onAllNodesWithText("۳ سرور").assertCountEquals(2)

        // Two new links on the backend, so the update must report two received servers.
        f.backend.servers += listOf("vless://n1@127.0.4.1:443#New 1", "vless://n2@127.0.4.2:443#New 2")
        click("بروزرسانی اشتراک‌ها")
        shown("۲ سرور دریافت شد")
        rule.onNodeWithText("۲ سرور").assertExists()
        rule.onNodeWithText("مصرف:", substring = true).assertExists()
    }

    @Volatile
    private var geoUp = false

    @Test
    fun assetDownloadShowsItsErrorThenListsTheGeoFiles(): Unit = GeoFiles.serve { geoUp }.use {
        // Port 0 in pref_http_port is set before the download starts.
        MmkvManager.encodeSettings("pref_http_port", 0)
        open("فایل‌های دارایی")
        shown("فایلی وجود ندارد")
        click("دانلود فایل‌های ژئو ایران")
        // While geoUp is false the download fails and the screen shows an error.
        shown("خطا در دانلود فایل geosite.dat")

        geoUp = true
        click("دانلود فایل‌های ژئو ایران")
        shown("geoip.dat")
        rule.onNodeWithText("geosite.dat").assertExists()
        rule.onNodeWithText("فایلی وجود ندارد").assertDoesNotExist()
    }

    companion object {
        /**
         * Referencing GeoFiles here initializes that object once, when the test class initializes,
         * before any test runs.
         */
        init { GeoFiles }
    }
}
