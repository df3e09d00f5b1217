/*
 * Lists the subscription groups read from MMKV and lets the user update all of them at once. A
 * version counter keys the remembered group list, so bumping it after an update makes the screen
 * read the groups again; each row's server count is read from MMKV whenever that row is composed.
 * The update action runs the subscription update on the IO dispatcher, shows a status line before
 * and after, and ignores calls while one is running. Groups that carry usage info also show a
 * SubscriptionInfoCard, whose sync action reuses the same update.
 */
package com.valnebex.app.ui.subscription

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valnebex.app.R
import com.valnebex.app.handler.AngConfigManager
import com.valnebex.app.handler.MmkvManager
import com.valnebex.app.ui.base.BaseComponentActivity
import com.valnebex.app.ui.compose.AppTopBar
import com.valnebex.app.ui.compose.ItemDivider
import com.valnebex.app.ui.main.SubscriptionInfoCard
import com.valnebex.app.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** صفحه گروه‌های اشتراک. */
class SubscriptionSettingActivity : BaseComponentActivity() {

    @Composable
    override fun ScreenContent() {
        SubscriptionSettingScreen(onBack = { finish() })
    }
}

@Composable
fun SubscriptionSettingScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Bumped after an update so the groups are read again.
    var version by remember { mutableIntStateOf(0) }
    // Reads the groups again only when version changes, not on every recomposition.
    val groups = remember(version) { MmkvManager.decodeSubscriptions() }
    var updating by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }
    // Resolved here because stringResource can only be called during composition, not inside the
    // coroutine below.
    val updatingText = stringResource(R.string.sub_updating)
    // The updating check also covers the info cards' sync action, which has no enabled flag of its
    // own, so a second tap cannot start a parallel update.
    val update: () -> Unit = {
        if (!updating) scope.launch {
            updating = true
            status = updatingText
            // Whatever updateConfigViaSubAll returns is formatted into the sub_updated text.
            val count = withContext(Dispatchers.IO) { AngConfigManager.updateConfigViaSubAll() }
            status = context.getString(R.string.sub_updated, count)
            updating = false
            // Bumped last, after the update returns, so the group list and the server counts are
            // read from the new data.
            version++
        }
    }

    Scaffold(
        topBar = { AppTopBar(title = stringResource(R.string.title_sub_setting), onBack = onBack) },
        contentWindowInsets = WindowInsets(0),
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            item {
                Column(Modifier.fillMaxWidth().padding(16.dp)) {
                    Button(onClick = update, enabled = !updating) { Text(stringResource(R.string.title_sub_update)) }
                    status?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                }
                ItemDivider()
            }
            // Keyed by guid so rows keep their identity when the list is read again.
            items(groups, key = { it.guid }) { group ->
                val sub = group.subscription
                Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                    Column(Modifier.padding(horizontal = 16.dp)) {
                        Text(sub.remarks, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                        // A subscription with a blank URL shows the sub_local text instead.
                        Text(sub.url.ifBlank { stringResource(R.string.sub_local) }, style = MaterialTheme.typography.bodySmall)
                        Text(stringResource(R.string.sub_server_count, MmkvManager.decodeServerList(group.guid).size), style = MaterialTheme.typography.bodySmall)
                    }
                    sub.usageInfo?.let { SubscriptionInfoCard(it, sub.remarks, onOpenLink = { url -> Utils.openUri(context, url) }, onSync = update) }
                }
                ItemDivider()
            }
        }
    }
}
