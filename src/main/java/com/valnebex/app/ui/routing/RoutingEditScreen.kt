package com.valnebex.app.ui.routing

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.valnebex.app.R
import com.valnebex.app.dto.entities.RulesetItem
import com.valnebex.app.handler.MmkvManager
import com.valnebex.app.ui.base.BaseComponentActivity
import com.valnebex.app.ui.compose.AppTopBar
import java.util.UUID

/** The editor of one routing rule; a blank id adds a new rule at the end of the list. */
class RoutingEditActivity : BaseComponentActivity() {
    /**
     * A blank id never matches, even a stored rule with an empty id, so original is null and the
     * screen adds a new rule.
     */
    private val original by lazy {
        val id = intent.getStringExtra(EXTRA_ID).orEmpty()
        MmkvManager.decodeRoutingRulesets()?.find { id.isNotEmpty() && it.id == id }
    }

    @Composable
    override fun ScreenContent() {
        var name by remember { mutableStateOf(original?.name.orEmpty()) }
        // A new rule starts on "proxy", one of the three chips below.
        var tag by remember { mutableStateOf(original?.outboundTag ?: "proxy") }
        // Domains and IPs are edited one per line; lines() splits them back on save.
        var domains by remember { mutableStateOf(original?.domain.orEmpty().joinToString("\n")) }
        var ips by remember { mutableStateOf(original?.ip.orEmpty().joinToString("\n")) }
        var confirmDelete by remember { mutableStateOf(false) }
        Scaffold(topBar = {
            AppTopBar(stringResource(R.string.routing_edit_title), ::finish) {
                // Delete is offered only for a rule that already exists.
                if (original != null) IconButton(onClick = { confirmDelete = true }, content = icons.deleteIcon)
                IconButton(onClick = { save(name, tag, domains, ips) }, content = icons.saveIcon)
            }
        }) { padding ->
            Column(
                Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.routing_rule_name)) }, singleLine = true)
                Text(stringResource(R.string.routing_outbound))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The outbounds CoreConfigManager writes into the service config.
                    listOf("proxy", "direct", "block").forEach { FilterChip(tag == it, { tag = it }, { Text(it) }) }
                }
                OutlinedTextField(domains, { domains = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.routing_domains)) }, minLines = 3)
                OutlinedTextField(ips, { ips = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.routing_ips)) }, minLines = 3)
            }
        }
        if (confirmDelete) {
            AlertDialog(
                onDismissRequest = { confirmDelete = false },
                text = { Text(stringResource(R.string.routing_delete_confirm)) },
                confirmButton = { TextButton(onClick = ::delete) { Text(stringResource(R.string.acc_delete)) } },
                dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text(stringResource(android.R.string.cancel)) } },
            )
        }
    }

    /**
     * Splits on line breaks, trims each line and drops blank ones, e.g. "a.com\n \n b.com " gives
     * [a.com, b.com].
     */
    private fun lines(text: String) = text.lines().map { it.trim() }.filter { it.isNotEmpty() }

    private fun save(name: String, tag: String, domains: String, ips: String) {
        val domain = lines(domains)
        val ip = lines(ips)
        // A rule needs at least one domain or IP; otherwise the toast shows and the screen stays
        // open.
        if (domain.isEmpty() && ip.isEmpty()) {
            Toast.makeText(this, R.string.routing_rule_empty, Toast.LENGTH_SHORT).show()
            return
        }
        // An edit keeps the other fields of original; a new rule gets a random UUID id. An empty
        // list is stored as null, not as [].
        val rule = (original ?: RulesetItem(id = UUID.randomUUID().toString()))
            .copy(name = name.trim(), outboundTag = tag, domain = domain.ifEmpty { null }, ip = ip.ifEmpty { null })
        // The list is read again at save time, so changes stored since the screen opened are kept.
        // A rule with the same id is replaced in its place, otherwise the rule goes at the end.
        val list = MmkvManager.decodeRoutingRulesets() ?: mutableListOf()
        val index = list.indexOfFirst { it.id == rule.id }
        if (index >= 0) list[index] = rule else list.add(rule)
        MmkvManager.encodeRoutingRulesets(list)
        finish()
    }

    private fun delete() {
        val list = MmkvManager.decodeRoutingRulesets() ?: mutableListOf()
        // Removes every rule carrying original's id.
        list.removeAll { it.id == original?.id }
        MmkvManager.encodeRoutingRulesets(list)
        finish()
    }

    companion object {
        private const val EXTRA_ID = "id"

        /** Opens the editor for the rule [id] (blank = a new rule). */
        fun intent(context: Context, id: String): Intent = Intent(context, RoutingEditActivity::class.java).putExtra(EXTRA_ID, id)
    }
}

private val icons = ComposableSingletonsRoutingEditActivity
