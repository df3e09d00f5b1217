/*
 * Checks IranDirectManager's two toggles against MmkvManager storage under Robolectric: a direct
 * routing ruleset placed ahead of the user's rules, and packages added to and removed from the
 * per-app proxy set.
 */
package com.valnebex.app.handler

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IranDirectManagerTest {

    @Test
    fun directRoutingRuleIsInsertedFirstOnceAndRemoved() {
        MmkvManager.encodeRoutingRulesets(mutableListOf(com.valnebex.app.dto.entities.RulesetItem(id = "user", name = "u")))
        IranDirectManager.setIranDirectRouting(true)
        // Enabling twice shows the ruleset is inserted only once.
        IranDirectManager.setIranDirectRouting(true)
        val rules = MmkvManager.decodeRoutingRulesets()!!
        assertEquals(listOf("iran_direct_sites_ips", "user"), rules.map { it.id })
        assertEquals("direct", rules[0].outboundTag)
        assertTrue(IranDirectManager.isIranDirectRoutingEnabled())

        IranDirectManager.setIranDirectRouting(false)
        assertEquals(listOf("user"), MmkvManager.decodeRoutingRulesets()!!.map { it.id })
        assertFalse(IranDirectManager.isIranDirectRoutingEnabled())
    }

    @Test
    fun iranianAppsAreBypassedAndOnlyTheyAreRemovedAgain() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // Of the four installed packages, ir.bank.app and com.digikala are expected to be added,
        // org.telegram.messenger is expected to leave the set, and com.example.game must stay.
        listOf("ir.bank.app", "com.digikala", "org.telegram.messenger", "com.example.game").forEach { name ->
            shadowOf(context.packageManager).installPackage(PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply { packageName = name }
            })
        }
        MmkvManager.encodeSettings("pref_per_app_proxy_set", mutableSetOf("com.example.game", "org.telegram.messenger"))

        // The returned count of 2 equals the two packages added to the set.
        assertEquals(2, IranDirectManager.setIranAppsBypass(context, true))
        assertEquals(setOf("com.example.game", "ir.bank.app", "com.digikala"), MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set"))
        assertTrue(IranDirectManager.isIranAppsBypassEnabled())

        // Disabling removes only the added packages, keeps the user's entry and leaves the per-app
        // proxy flag on.
        IranDirectManager.setIranAppsBypass(context, false)
        assertEquals(setOf("com.example.game"), MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set"))
        assertTrue(MmkvManager.decodeSettingsBool("pref_per_app_proxy", false))
        assertFalse(IranDirectManager.isIranAppsBypassEnabled())
    }
}
