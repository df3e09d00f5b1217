/*
 * Lists the files in the user asset folder with their size and modification time, and offers a
 * button that downloads the Iran geo files through IranDirectManager. The folder listing is
 * remembered against a version counter that is bumped after every download attempt, successful or
 * not, so the list is read again afterwards. While the download runs, the button is disabled and a
 * progress bar shows; a failure message stays on screen until the next attempt clears it.
 */
package com.valnebex.app.ui.userasset

import android.text.format.Formatter
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.valnebex.app.R
import com.valnebex.app.handler.IranDirectManager
import com.valnebex.app.ui.base.BaseComponentActivity
import com.valnebex.app.ui.compose.AppTopBar
import com.valnebex.app.ui.compose.ItemDivider
import com.valnebex.app.util.Utils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** صفحه فایل‌های دارایی (geosite.dat، geoip.dat و ...) که هسته می‌خواند. */
class UserAssetActivity : BaseComponentActivity() {

    @Composable
    override fun ScreenContent() {
        UserAssetScreen(onBack = { finish() })
    }
}

@Composable
fun UserAssetScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Bumped after a download so the folder is listed again.
    var version by remember { mutableIntStateOf(0) }
    // Recomputed only when version changes, so the folder is not listed on every recomposition.
    val files = remember(version) {
        // listFiles returns null when the path is not a readable folder, which orEmpty turns into
        // an empty list; subfolders are dropped and files are sorted by name.
        File(Utils.userAssetPath(context)).listFiles().orEmpty().filter { it.isFile }.sortedBy { it.name }
    }
    var downloading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Created once for the screen, with Locale.US so the dates always use ASCII digits.
    val dateFormat = remember { SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US) }

    Scaffold(
        topBar = { AppTopBar(title = stringResource(R.string.title_user_asset_setting), onBack = onBack) },
        contentWindowInsets = WindowInsets(0),
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            item {
                Column(Modifier.fillMaxWidth().padding(16.dp)) {
                    Button(
                        onClick = {
                            scope.launch {
                                downloading = true
                                // A new attempt clears the previous error before it starts.
                                error = null
                                // Falls back to toString when the exception has no message, so
                                // some error text always shows.
                                IranDirectManager.downloadIranGeoFiles(context).onFailure { error = it.message ?: it.toString() }
                                downloading = false
                                // Bumped even after a failure, so any files written before the
                                // failure are listed.
                                version++
                            }
                        },
                        enabled = !downloading,
                    ) { Text(stringResource(R.string.asset_download_geo)) }
                    if (downloading) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 8.dp))
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    // Shown only when the folder has no plain files, under the download button.
                    if (files.isEmpty()) Text(stringResource(R.string.asset_none), Modifier.padding(top = 8.dp))
                }
                ItemDivider()
            }
            // Keyed by file name, which is unique within one folder.
            items(files, key = { it.name }) { file ->
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                    Text(file.name, style = MaterialTheme.typography.bodyLarge)
                    Text(
                        "${Formatter.formatFileSize(context, file.length())} • ${dateFormat.format(Date(file.lastModified()))}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                ItemDivider()
            }
        }
    }
}
