/*
 * Lets the user pick a backup location, a local document or WebDAV, and start a backup or a
 * restore through BackupManager. Local actions first open the system document picker and run the
 * job only when a URI comes back; WebDAV actions run at once using the URL and credentials from
 * fields that write straight to settings. A shared run helper sets busy, which disables both
 * buttons, and writes the outcome into the status line.
 */
package com.valnebex.app.ui.backup

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.valnebex.app.R
import com.valnebex.app.handler.MmkvManager
import com.valnebex.app.ui.base.BaseComponentActivity
import com.valnebex.app.ui.compose.AppTopBar
import kotlinx.coroutines.launch

/** صفحه پشتیبان‌گیری و بازیابی. */
class BackupActivity : BaseComponentActivity() {

    @Composable
    override fun ScreenContent() {
        // Back simply finishes the activity.
        BackupScreen(onBack = { finish() })
    }
}

@Composable
fun BackupScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts as Local every time the screen opens; the choice is not stored.
    var location by remember { mutableStateOf(BackupLocation.Local) }
    var status by remember { mutableStateOf<String?>(null) }
    // True only while a job runs; the picker's open phase does not set it.
    var busy by remember { mutableStateOf(false) }

    /** Runs one backup ([restore] false) or restore and shows how it went. */
    fun run(restore: Boolean, job: suspend () -> Result<Unit>) {
        busy = true
        scope.launch {
            // Success and failure both become a status string; a failure shows its message, or its
            // toString when the message is null.
            status = job().fold(
                { context.getString(if (restore) R.string.backup_restore_done else R.string.backup_done) },
                { context.getString(if (restore) R.string.backup_restore_failed else R.string.backup_failed, it.message ?: it.toString()) }
            )
            // Cleared once the job ends, re-enabling both buttons.
            busy = false
        }
    }
    // A cancelled picker returns a null URI, so no job runs and the status is left as it was.
    val createDocument = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        uri?.let { run(false) { BackupManager.backupToUri(context, it) } }
    }
    // As with backup, nothing happens when the picker is cancelled.
    val openDocument = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { run(true) { BackupManager.restoreFromUri(context, it) } }
    }

    Scaffold(
        topBar = { AppTopBar(title = stringResource(R.string.title_configuration_backup_restore), onBack = onBack) },
        contentWindowInsets = WindowInsets(0)
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // One row per enum entry; the whole row handles the click, which is why the
            // RadioButton's own onClick is null.
            BackupLocation.entries.forEach { entry ->
                Row(
                    modifier = Modifier.fillMaxWidth().selectable(selected = location == entry, onClick = { location = entry }),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(selected = location == entry, onClick = null)
                    Text(stringResource(entry.labelRes), modifier = Modifier.padding(start = 8.dp))
                }
            }
            // The connection fields appear only when WebDav is the chosen location.
            if (location == BackupLocation.WebDav) {
                SettingField(BackupManager.PREF_WEBDAV_URL, R.string.backup_webdav_url)
                SettingField(BackupManager.PREF_WEBDAV_USER, R.string.backup_webdav_user)
                SettingField(BackupManager.PREF_WEBDAV_PASSWORD, R.string.backup_webdav_password, password = true)
            }
            Button(enabled = !busy, modifier = Modifier.fillMaxWidth(), onClick = {
                when (location) {
                    // Only a suggested name; the user may change it in the picker.
                    BackupLocation.Local -> createDocument.launch("valnebex-backup.json")
                    BackupLocation.WebDav -> run(false) { BackupManager.backupToWebDav(context) }
                }
            }) { Text(stringResource(R.string.backup_action)) }
            Button(enabled = !busy, modifier = Modifier.fillMaxWidth(), onClick = {
                when (location) {
                    // Any file type may be picked; the content is checked by restore, which
                    // rejects text that does not import.
                    BackupLocation.Local -> openDocument.launch(arrayOf("*/*"))
                    BackupLocation.WebDav -> run(true) { BackupManager.restoreFromWebDav(context) }
                }
            }) { Text(stringResource(R.string.backup_restore_action)) }
            status?.let { Text(it) }
        }
    }
}

/** A one-line text field whose value is kept in settings under [key]. */
@Composable
private fun SettingField(key: String, @StringRes label: Int, password: Boolean = false) {
    // Read from settings when the field first appears; each keystroke is saved at once, so a
    // WebDAV job always sees the latest typed value.
    var value by remember { mutableStateOf(MmkvManager.decodeSettingsString(key).orEmpty()) }
    OutlinedTextField(
        value = value,
        onValueChange = { value = it; MmkvManager.encodeSettings(key, it) },
        label = { Text(stringResource(label)) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth()
    )
}
