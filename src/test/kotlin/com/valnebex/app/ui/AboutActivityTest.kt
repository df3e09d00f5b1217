/*
 * Checks which links the About screen shows for the branding it fetches from a PasarguardBackend.
 * The backend is started and baseUrl set while the test class is built, before the compose rule
 * launches AboutActivity. cachedBranding is cleared so that a brand cached earlier cannot show.
 */
package com.valnebex.app.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import backend.PasarguardBackend
import com.valnebex.app.AngApplication
import com.valnebex.app.pasarguard.PasarguardManager
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = AngApplication::class)
class AboutActivityTest {
    private val backend = PasarguardBackend().start().also {
        PasarguardManager.baseUrl = it.baseUrl
        PasarguardManager.cachedBranding = null
    }
    @get:Rule val rule = createAndroidComposeRule<AboutActivity>()

    @After fun down() = backend.stop()

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun brandingShowsOnlyItsEnabledLinks() {
        // The brand is added after the activity started, so recreate makes it fetch the branding
        // again.
        backend.brands["Mkt"] = PasarguardBackend.Brand(1, "نوا", "Nova", website = "https://w.example", telegram = "https://t.example")
        rule.activityRule.scenario.recreate()
        // The website and telegram links are set and both show; instagram has no link and stays
        // hidden.
        waitFor("کانال تلگرام نوا نت")
        rule.onNodeWithText("وب‌سایت رسمی").assertExists()
        rule.onNodeWithText("صفحه اینستاگرام نوا نت").assertDoesNotExist()
    }

    @Test fun withoutBrandingTheDefaultWebsiteShowsAndBackFinishes() {
        // With no brand, the default website entry still shows and no telegram entry does.
        waitFor("وب‌سایت رسمی")
        rule.onNodeWithText("کانال تلگرام نوا نت").assertDoesNotExist()
        rule.onNodeWithContentDescription("بازگشت").performClick()
        assertTrue(rule.activity.isFinishing)
    }
}
