package com.valnebex.app.ui.main

import android.content.Intent
import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelProvider
import com.valnebex.app.handler.UpdateCheckerManager
import com.valnebex.app.pasarguard.PasarguardManager
import com.valnebex.app.ui.AboutActivity
import com.valnebex.app.ui.account.AccountActivity
import com.valnebex.app.ui.auth.AuthActivity
import com.valnebex.app.ui.backup.BackupActivity
import com.valnebex.app.ui.base.BaseComponentActivity
import com.valnebex.app.ui.diagnostics.NetworkDiagnosticsActivity
import com.valnebex.app.ui.logcat.LogcatActivity
import com.valnebex.app.ui.perappproxy.PerAppProxyActivity
import com.valnebex.app.ui.routing.RoutingSettingActivity
import com.valnebex.app.ui.settings.SettingsActivity
import com.valnebex.app.ui.subscription.SubscriptionSettingActivity
import com.valnebex.app.ui.support.SupportChatActivity
import com.valnebex.app.ui.userasset.UserAssetActivity

/** The launcher: drawer, smart panel, location picker, server list and bottom bar. */
class MainActivity : BaseComponentActivity() {
    /** Made with this activity's Application: the shared default factory keeps the first one it was given. */
    val viewModel: MainViewModel by lazy {
        ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application))[MainViewModel::class.java]
    }

    /** Bumped on every resume so the drawer re-reads the sign-in state. */
    private var resumeCount by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.onAction(MainAction.Initialize)
        installIfAsked(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        installIfAsked(intent)
    }

    /** The finished update's notification opens this screen with EXTRA_INSTALL_DOWNLOADED_APK. */
    private fun installIfAsked(intent: Intent?) {
        if (intent?.getBooleanExtra(EXTRA_INSTALL_DOWNLOADED_APK, false) == true) {
            intent.removeExtra(EXTRA_INSTALL_DOWNLOADED_APK)
            UpdateCheckerManager.triggerInstall(this)
        }
    }

    override fun onResume() {
        super.onResume()
        resumeCount++
        // Signing in or another screen may have changed the subscriptions.
        viewModel.onAction(MainAction.RefreshGroups)
    }

    @Composable
    override fun ScreenContent() {
        MainScreen(viewModel, resumeCount, ::navigate)
    }

    private fun navigate(destination: MainDestination) {
        val target = when (destination) {
            MainDestination.UserAccount -> if (PasarguardManager.isLoggedIn()) AccountActivity::class.java else AuthActivity::class.java
            MainDestination.Diagnostics -> NetworkDiagnosticsActivity::class.java
            MainDestination.SupportChat -> SupportChatActivity::class.java
            MainDestination.About -> AboutActivity::class.java
            MainDestination.Subscriptions -> SubscriptionSettingActivity::class.java
            MainDestination.PerAppProxy -> PerAppProxyActivity::class.java
            MainDestination.UserAssets -> UserAssetActivity::class.java
            MainDestination.Routing -> RoutingSettingActivity::class.java
            MainDestination.Settings -> SettingsActivity::class.java
            MainDestination.Logcat -> LogcatActivity::class.java
            MainDestination.BackupRestore -> BackupActivity::class.java
        }
        startActivity(Intent(this, target))
    }

    companion object {
        const val EXTRA_INSTALL_DOWNLOADED_APK = "EXTRA_INSTALL_DOWNLOADED_APK"
    }
}
