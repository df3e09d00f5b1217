/*
 * Shows the settings screen: five text fields that write straight to MMKV storage under fixed keys
 * as the user types, and two switches for the Iran routing options. Each field takes its first
 * text from SettingsManager once, when first composed, and keeps its own state after that. The
 * Iran direct switch turns off at once, but turns on only once the geo files are present,
 * downloading them first when missing; it is disabled while that download runs. The apps bypass
 * switch calls IranDirectManager in a coroutine and reports the call's result in a toast.
 */
package com.valnebex.app.ui.settings

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.valnebex.app.R
import com.valnebex.app.handler.IranDirectManager
import com.valnebex.app.handler.MmkvManager
import com.valnebex.app.handler.SettingsManager
import com.valnebex.app.ui.base.BaseComponentActivity
import com.valnebex.app.ui.compose.AppTopBar
import com.valnebex.app.ui.compose.SwitchRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The local proxy's ports and SOCKS login, the delay-test URL and the two Iran switches; all apply on the next connect. */
class SettingsActivity : BaseComponentActivity() {
    @Composable
    override fun ScreenContent() {
        SettingsScreen(onBack = ::finish)
    }
}

@Composable
fun SettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both switch states are read from IranDirectManager once per composition lifetime; after that
    // they change only through the switch handlers below.
    var iranDirect by remember { mutableStateOf(IranDirectManager.isIranDirectRoutingEnabled()) }
    var iranApps by remember { mutableStateOf(IranDirectManager.isIranAppsBypassEnabled()) }
    // True only while the geo files download; it disables the Iran direct switch and shows the
    // progress bar under it.
    var downloading by remember { mutableStateOf(false) }
    Scaffold(topBar = { AppTopBar(stringResource(R.string.title_settings), onBack) }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each field gets a label, the MMKV key it writes, and its starting text; ports start
            // as their stored numbers turned to text, and a null username or password starts as
            // empty text.
            SettingField(R.string.settings_http_port, "pref_http_port", SettingsManager.getHttpPort().toString(), isPort = true)
            SettingField(R.string.settings_socks_port, "pref_socks_port", SettingsManager.getSocksPort().toString(), isPort = true)
            SettingField(R.string.settings_socks_username, "pref_socks_username", SettingsManager.getSocksUsername().orEmpty())
            SettingField(R.string.settings_socks_password, "pref_socks_password", SettingsManager.getSocksPassword().orEmpty())
            SettingField(R.string.settings_delay_test_url, "pref_delay_test_url", SettingsManager.getDelayTestUrl())
            // Turning the switch off needs no files, so it is applied at once without a coroutine.
            SwitchRow(stringResource(R.string.settings_iran_direct), iranDirect, enabled = !downloading) { on ->
                if (!on) {
                    IranDirectManager.setIranDirectRouting(false)
                    iranDirect = false
                    return@SwitchRow
                }
                // Runs on the main dispatcher so the state writes and the Toast happen on the UI
                // thread.
                scope.launch(Dispatchers.Main) {
                    // The rule needs the geo files; without them it stays off and the error shows.
                    if (!IranDirectManager.areIranGeoFilesPresent(context)) {
                        // The flag is cleared before the result is checked, so a failed download
                        // also re-enables the switch and hides the progress bar.
                        downloading = true
                        val result = IranDirectManager.downloadIranGeoFiles(context)
                        downloading = false
                        result.onFailure {
                            Toast.makeText(context, it.message, Toast.LENGTH_LONG).show()
                            // Leaves the routing setting unchanged and iranDirect false, so the
                            // switch snaps back off.
                            return@launch
                        }
                    }
                    IranDirectManager.setIranDirectRouting(true)
                    iranDirect = true
                }
            }
            if (downloading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // This switch has no enabled flag, so it can be toggled while a geo download is
            // running.
            SwitchRow(stringResource(R.string.settings_iran_apps_bypass), iranApps) { on ->
                scope.launch(Dispatchers.Main) {
                    val changed = IranDirectManager.setIranAppsBypass(context, on)
                    // The switch takes the new value whatever setIranAppsBypass returned; that
                    // value is only shown in the toast.
                    iranApps = on
                    Toast.makeText(context, context.getString(R.string.settings_iran_apps_changed, changed), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}

/**
 * Trims, parses and range-checks in one step: " 8080 " gives 8080, while "0", "70000" and "abc"
 * all give null.
 */
private fun portOf(text: String) = text.trim().toIntOrNull()?.takeIf { it in 1..65535 }

/** A setting saved on every change; a port is saved only when it is in 1..65535, else the field tells why. */
@Composable
private fun SettingField(label: Int, key: String, initial: String, isPort: Boolean = false) {
    // Seeded from initial only on the first composition; later changes to initial do not reach the
    // field.
    var text by remember { mutableStateOf(initial) }
    // Recomputed from the current text on every recomposition, so the error shows as soon as the
    // text leaves the valid range.
    val bad = isPort && portOf(text) == null
    // Plain fields are saved trimmed as text; a port is saved as an Int only while it parses, so
    // clearing "1080" digit by digit stores 108, 10 and 1, and the empty text stores nothing,
    // leaving 1 saved.
    OutlinedTextField(
        value = text,
        onValueChange = { value ->
            text = value
            val port = portOf(value)
            if (!isPort) MmkvManager.encodeSettings(key, value.trim()) else if (port != null) MmkvManager.encodeSettings(key, port)
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(label)) },
        supportingText = if (bad) { { Text(stringResource(R.string.settings_port_invalid)) } } else null,
        isError = bad,
        keyboardOptions = if (isPort) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
        singleLine = true,
    )
}
