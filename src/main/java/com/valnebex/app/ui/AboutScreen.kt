/*
 * Shows the about page: a set of links driven by branding data, a license dialog, a privacy link
 * and the version line. Branding starts from the value PasarguardManager already holds and is
 * fetched once, on first composition, only when that value is null; a successful fetch writes the
 * state and recomposes the link list. A failed fetch changes nothing, so the page keeps the single
 * fallback website item.
 */
package com.valnebex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.valnebex.app.R
import com.valnebex.app.core.CoreNativeManager
import com.valnebex.app.pasarguard.PasarguardManager
import com.valnebex.app.ui.compose.AppTopBar
import com.valnebex.app.ui.compose.NavigationBarsSpacer
import com.valnebex.app.ui.compose.SettingsMenuItem
import com.valnebex.app.ui.compose.VersionInfoBlock
import com.valnebex.app.util.Utils

/**
 * صفحه درباره
 */
@Composable
fun AboutScreen(
    onBackClick: () -> Unit,
    onTranslatorsClick: () -> Unit
) {
    val context = LocalContext.current
    // Set by the license item and cleared by both the dialog's dismiss request and its OK button.
    var showOssDialog by remember { mutableStateOf(false) }

    // remember reads cachedBranding once, when the screen enters composition; later changes to
    // that cached value are not observed here.
    var branding by remember { mutableStateOf<PasarguardManager.BrandingInfo?>(PasarguardManager.cachedBranding) }

    // Fetch branding only when nothing is cached yet
    LaunchedEffect(Unit) {
        // Checked when the effect runs, so a cached value skips the network call entirely.
        if (branding == null) {
            // Only success is handled: on failure no message is shown and branding stays null.
            PasarguardManager.fetchBranding().onSuccess {
                branding = it
            }
        }
    }

    // Read again on every recomposition, like the package info below.
    val libVersion = CoreNativeManager.getLibVersion()
    // Combines the app's versionName with the native library version, e.g. versionName "1.2.0" and
    // libVersion "25.1" give "v1.2.0 (25.1)".
    val versionText = "v${context.packageManager.getPackageInfo(context.packageName, 0).versionName} ($libVersion)"
    // A fixed literal, not read from context.packageName.
    val appIdText = "com.valnebex.app"

    Scaffold(
        topBar = {
            AppTopBar(
                title = stringResource(R.string.title_about),
                onBack = onBackClick
            )
        },
        contentWindowInsets = WindowInsets(0)
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Copied into a local val so Kotlin can smart-cast it, because branding is a delegated
            // var.
            val currentBranding = branding
            // With no branding, or with social links switched off, only the fallback website item
            // in the else branch is shown.
            if (currentBranding != null && currentBranding.socialLinksEnabled) {
                // Each link needs both its own flag and a non-blank URL; the three checks are
                // independent, so zero to three items may appear.
                if (currentBranding.websiteEnabled && !currentBranding.websiteUrl.isNullOrBlank()) {
                    SettingsMenuItem(painter = painterResource(R.drawable.ic_website_24dp), title = stringResource(R.string.title_official_website), onClick = { Utils.openUri(context, branding!!.websiteUrl) })
                }
                if (currentBranding.instagramEnabled && !currentBranding.instagramUrl.isNullOrBlank()) {
                    SettingsMenuItem(painter = painterResource(R.drawable.ic_website_24dp), title = "صفحه اینستاگرام نوا نت", onClick = { Utils.openUri(context, branding!!.instagramUrl) })
                }
                if (currentBranding.telegramEnabled && !currentBranding.telegramUrl.isNullOrBlank()) {
                    SettingsMenuItem(painter = painterResource(R.drawable.ic_website_24dp), title = "کانال تلگرام نوا نت", onClick = { Utils.openUri(context, branding!!.telegramUrl) })
                }
            } else {
                // Fallback used before branding arrives or when social links are disabled.
                SettingsMenuItem(painter = painterResource(R.drawable.ic_website_24dp), title = stringResource(R.string.title_official_website), onClick = { Utils.openUri(context, "https://vpnbrand.example/") })
            }

            // Opens the in-screen dialog instead of leaving the app.
            SettingsMenuItem(painter = painterResource(R.drawable.license_24px), title = stringResource(R.string.title_oss_license), onClick = { showOssDialog = true })
            SettingsMenuItem(painter = painterResource(R.drawable.ic_privacy_24dp), title = stringResource(R.string.title_privacy_policy), onClick = { Utils.openUri(context, "https://vpnbrand.example/") })

            // The developer line joins the credit string and the app id with a bullet.
            VersionInfoBlock(versionText = versionText, developerInfo = "${stringResource(R.string.developer_credit)} • $appIdText")

            // Keeps the last item clear of the system navigation bar.
            NavigationBarsSpacer()
        }
    }

    // Placed outside the Scaffold so the dialog draws over the whole screen.
    if (showOssDialog) {
        // Bottom padding of 60dp lifts the dialog above the screen's lower edge.
        AlertDialog(
            onDismissRequest = { showOssDialog = false },
            confirmButton = {
                TextButton(onClick = { showOssDialog = false }) {
                    Text(text = stringResource(android.R.string.ok))
                }
            },
            modifier = Modifier.padding(bottom = 60.dp),
            title = {
                Text(text = stringResource(R.string.title_oss_license))
            },
            text = {
                Text(text = "Open source licenses")
            },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }
}
