package com.valnebex.app.ui.server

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
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.valnebex.app.R
import com.valnebex.app.dto.entities.ProfileItem
import com.valnebex.app.enums.EConfigType
import com.valnebex.app.handler.MmkvManager
import com.valnebex.app.ui.base.BaseComponentActivity
import com.valnebex.app.ui.compose.AppTopBar

/** A plain editor of one server's fields; a blank guid adds a new server of the given type. */
class ServerEditActivity : BaseComponentActivity() {
    private val guid by lazy { intent.getStringExtra(EXTRA_GUID).orEmpty() }
    /**
     * An unknown or blank guid gives a new profile; a type ordinal outside EConfigType.entries
     * falls back to VLESS.
     */
    private val original by lazy {
        MmkvManager.decodeServerConfig(guid)
            ?: ProfileItem(configType = EConfigType.entries.getOrElse(intent.getIntExtra(EXTRA_TYPE, 0)) { EConfigType.VLESS })
    }

    @Composable
    override fun ScreenContent() {
        // CUSTOM edits only the name and the JSON; every other type gets the VLESS field list.
        val custom = original.configType == EConfigType.CUSTOM
        val fields = if (custom) customFields else vlessFields
        // Values are keyed by label, so labels must be unique within a list. They are filled once
        // from original and then follow the text fields.
        val values = remember { mutableStateMapOf<String, String>().apply { fields.forEach { (label, get, _) -> put(label, get(original).orEmpty()) } } }
        Scaffold(topBar = { AppTopBar(stringResource(R.string.title_server), ::finish) }) { padding ->
            Column(
                Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each field is single-line except in CUSTOM, where the JSON spans lines.
                fields.forEach { (label, _, _) ->
                    OutlinedTextField(
                        value = values[label].orEmpty(),
                        onValueChange = { values[label] = it },
                        label = { Text(label) },
                        singleLine = !custom,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { save(fields, values) }) { Text(stringResource(R.string.acc_save)) }
                    // Delete is shown only when editing a stored server.
                    if (guid.isNotEmpty()) {
                        OutlinedButton(onClick = {
                            MmkvManager.removeServer(guid)
                            finish()
                        }) { Text(stringResource(R.string.acc_delete)) }
                    }
                }
            }
        }
    }

    private fun save(fields: List<Field>, values: Map<String, String>) {
        val profile = original.copy()
        // Inputs are trimmed, and blank ones become null; the name setter turns null into "".
        fields.forEach { (label, _, set) -> set(profile, values[label]?.trim()?.ifEmpty { null }) }
        // CUSTOM needs non-blank JSON. Other types need an address, a port in 1..65535 and an id,
        // so "0", "70000" or "abc" as the port fails.
        val complete = if (profile.configType == EConfigType.CUSTOM) !profile.customConfig.isNullOrBlank()
        else !profile.server.isNullOrBlank() && profile.serverPort?.toIntOrNull() in 1..65535 && !profile.password.isNullOrBlank()
        if (!complete) {
            Toast.makeText(this, "آدرس، پورت و شناسه را درست وارد کنید", Toast.LENGTH_SHORT).show()
            return
        }
        MmkvManager.encodeServerConfig(guid, profile)
        finish()
    }

    /** A field's label, how it is read from a profile and how it is written back. */
    private data class Field(val label: String, val get: (ProfileItem) -> String?, val set: (ProfileItem, String?) -> Unit)

    /**
     * Shared by both lists, so the name field is first either way.
     */
    private val remarksField = Field("نام", { it.remarks }, { p, v -> p.remarks = v.orEmpty() })
    private val customFields = listOf(remarksField, Field("کانفیگ JSON", { it.customConfig }, { p, v -> p.customConfig = v }))
    private val vlessFields = listOf(
        remarksField,
        Field("آدرس", { it.server }, { p, v -> p.server = v }),
        Field("پورت", { it.serverPort }, { p, v -> p.serverPort = v }),
        Field("شناسه (UUID)", { it.password }, { p, v -> p.password = v }),
        Field("Flow", { it.flow }, { p, v -> p.flow = v }),
        Field("امنیت (tls / reality)", { it.security }, { p, v -> p.security = v }),
        Field("SNI", { it.sni }, { p, v -> p.sni = v }),
        Field("کلید عمومی Reality", { it.publicKey }, { p, v -> p.publicKey = v }),
        Field("Short ID", { it.shortId }, { p, v -> p.shortId = v }),
        Field("شبکه (tcp / ws / grpc …)", { it.network }, { p, v -> p.network = v }),
        Field("Host", { it.host }, { p, v -> p.host = v }),
        Field("Path", { it.path }, { p, v -> p.path = v }),
    )

    companion object {
        private const val EXTRA_GUID = "guid"
        private const val EXTRA_TYPE = "type"

        /** Opens the editor for [guid] (blank = a new server of config type ordinal [type]). */
        fun intent(context: Context, guid: String, type: Int): Intent =
            Intent(context, ServerEditActivity::class.java).putExtra(EXTRA_GUID, guid).putExtra(EXTRA_TYPE, type)
    }
}
