package com.valnebex.app.ui.logcat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.valnebex.app.R
import com.valnebex.app.ui.base.BaseComponentActivity
import com.valnebex.app.ui.compose.AppTopBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** صفحه گزارش‌ها: the device log as `logcat -d -v time` gives it. */
class LogcatActivity : BaseComponentActivity() {

    @Composable
    override fun ScreenContent() {
        LogcatScreen(onBack = { finish() })
    }
}

/** Runs the device's logcat with [args]: its output lines, or its error when it fails or can't run. */
private suspend fun runLogcat(vararg args: String): Result<List<String>> = withContext(Dispatchers.IO) {
    runCatching {
        val process = ProcessBuilder("logcat", *args).redirectErrorStream(true).start()
        val lines = process.inputStream.bufferedReader().readLines()
        check(process.waitFor() == 0) { lines.joinToString("\n").ifBlank { "exit ${process.exitValue()}" } }
        lines
    }
}

@Composable
fun LogcatScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var lines by remember { mutableStateOf(emptyList<String>()) }
    var error by remember { mutableStateOf<String?>(null) }
    var searching by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // Each bump reads the log again; a read still running is cancelled, so an older result never wins.
    var reads by remember { mutableIntStateOf(0) }
    LaunchedEffect(reads) {
        runLogcat("-d", "-v", "time")
            .onSuccess { lines = it; error = null }
            .onFailure { error = it.message ?: it.toString() }
    }
    val shown = lines.filter { it.contains(query, ignoreCase = true) }
    val text = shown.joinToString("\n")
    val shareTitle = stringResource(R.string.acc_share_log)

    Scaffold(
        topBar = {
            AppTopBar(title = stringResource(R.string.title_logcat), onBack = onBack) {
                IconButton(onClick = { searching = !searching; query = "" }) { SearchIcon() }
                IconButton(onClick = { reads++ }) { RefreshIcon() }
                IconButton(onClick = {
                    context.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("logcat", text))
                }) { CopyIcon() }
                IconButton(onClick = {
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                    context.startActivity(Intent.createChooser(send, shareTitle))
                }) { ShareIcon() }
                IconButton(onClick = {
                    scope.launch { runLogcat("-c").onFailure { error = it.message ?: it.toString() }.onSuccess { reads++ } }
                }) { ClearLogIcon() }
            }
        },
        contentWindowInsets = WindowInsets(0)
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            if (searching) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = { Text(stringResource(R.string.acc_search)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(8.dp)
                )
            }
            error?.let {
                Text(stringResource(R.string.logcat_failed, it), color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp))
            }
            LazyColumn(Modifier.fillMaxSize()) {
                items(shown) {
                    Text(it, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace, modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
                }
            }
        }
    }
}
