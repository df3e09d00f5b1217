package com.valnebex.app.ui.routing

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.valnebex.app.R
import com.valnebex.app.dto.entities.RulesetItem
import com.valnebex.app.handler.MmkvManager
import com.valnebex.app.ui.base.BaseComponentActivity
import com.valnebex.app.ui.compose.AppTopBar
import com.valnebex.app.ui.compose.ItemDivider

/** The routing rules, each with its on/off switch; the unlocked ones open in RoutingEditActivity. */
class RoutingSettingActivity : BaseComponentActivity() {
    /**
     * Held in Compose state so that assigning a new list redraws the screen.
     */
    private var rules by mutableStateOf(emptyList<RulesetItem>())

    /** Read again on every resume, so the editor's changes show on return. */
    override fun onResume() {
        super.onResume()
        rules = MmkvManager.decodeRoutingRulesets().orEmpty()
    }

    @Composable
    override fun ScreenContent() {
        // onEdit gets "" from the add button, which opens the editor for a new rule.
        RoutingSettingScreen(rules, onBack = ::finish, onEdit = { startActivity(RoutingEditActivity.intent(this, it)) }) { id, on ->
            val list = MmkvManager.decodeRoutingRulesets() ?: return@RoutingSettingScreen
            // Every rule with this id gets the new state; the list is then written back and shown
            // as written.
            list.filter { it.id == id }.forEach { it.enabled = on }
            MmkvManager.encodeRoutingRulesets(list)
            rules = list
        }
    }
}

private val icons = ComposableSingletonsRoutingSettingActivity

/** [onEdit] gets a rule's id, or "" for a new rule. */
@Composable
fun RoutingSettingScreen(rules: List<RulesetItem>, onBack: () -> Unit, onEdit: (String) -> Unit, onToggle: (String, Boolean) -> Unit) {
    Scaffold(topBar = {
        AppTopBar(stringResource(R.string.routing_settings_title), onBack) {
            // "" asks the editor for a new rule.
            IconButton(onClick = { onEdit("") }, content = icons.addRuleIcon)
        }
    }) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            item(content = icons.ruleListTitle)
            items(rules) { rule ->
                Row(Modifier.padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Row(
                        Modifier.weight(1f).toggleable(rule.enabled, role = Role.Switch) { onToggle(rule.id, it) }.padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(rule.name, style = MaterialTheme.typography.bodyLarge)
                            Text(rule.outboundTag, style = MaterialTheme.typography.bodySmall)
                        }
                        // onCheckedChange is null, so the switch only shows the state and taps go
                        // to the row.
                        Switch(checked = rule.enabled, onCheckedChange = null)
                    }
                    // Locked rules get no edit button; a null locked counts as unlocked.
                    if (rule.locked != true) IconButton(onClick = { onEdit(rule.id) }, content = icons.editIcon)
                }
                ItemDivider()
            }
        }
    }
}
