package com.valnebex.app.ui.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.valnebex.app.R
import sh.calvin.reorderable.ReorderableCollectionItemScope

/** Top bar with a title, a back button and optional [actions]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppTopBar(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                // Gives the icon-only back button a spoken label.
                Icon(painterResource(R.drawable.ic_arrow_back_24dp), contentDescription = stringResource(R.string.acc_back))
            }
        },
        actions = actions,
    )
}

/** Space as tall as the system navigation bar. */
@Composable
fun NavigationBarsSpacer() {
    Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
}

/** A clickable row with an icon and a title. */
@Composable
fun SettingsMenuItem(painter: Painter, title: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No description is needed because the title text next to the icon already labels the row.
        Icon(painter = painter, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(16.dp))
        Text(text = title, style = MaterialTheme.typography.bodyLarge)
    }
}

/** App version and developer line, centred. */
@Composable
fun VersionInfoBlock(versionText: String, developerInfo: String) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = versionText, style = MaterialTheme.typography.bodyMedium)
        Text(
            text = developerInfo,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Thin divider between list items. */
@Composable
fun ItemDivider() {
    // This 0.5 dp line is thinner than AppDivider, which keeps the default thickness and adds
    // vertical padding.
    HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
}

/** Divider between sections. */
@Composable
fun AppDivider() {
    HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
}

/** One dropdown menu entry per item, labelled by a string resource. */
@Composable
fun <T> AppDropdownMenuItems(items: List<T>, label: (T) -> Int, onSelected: (T) -> Unit) {
    // label must return a string resource id, not text.
    items.forEach { item ->
        DropdownMenuItem(text = { Text(stringResource(label(item))) }, onClick = { onSelected(item) })
    }
}

/** Dialog listing items; a tap selects one. */
@Composable
fun <T> SelectListDialog(
    items: List<T>,
    label: @Composable (T) -> String,
    onSelected: (T) -> Unit,
    onDismiss: () -> Unit,
) {
    // There is no confirm button because tapping an item is the choice. The dialog never closes
    // itself on selection, so the caller must hide it in onSelected.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) } },
        text = {
            LazyColumn {
                items(items) { item ->
                    Text(
                        text = label(item),
                        modifier = Modifier.fillMaxWidth().clickable { onSelected(item) }.padding(vertical = 12.dp),
                    )
                }
            }
        },
    )
}

/** Makes the modified element the drag handle of a reorderable item. */
fun ReorderableCollectionItemScope.reorderableDragHandle(): Modifier = with(this) { Modifier.draggableHandle() }

/** A label with a switch; the whole row toggles it. */
@Composable
fun SwitchRow(label: String, checked: Boolean, enabled: Boolean = true, horizontalPadding: Dp = 0.dp, onChange: (Boolean) -> Unit) {
    // The row does the toggling, so a tap anywhere flips the switch. When enabled is false the
    // whole row is inert.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, enabled, Role.Switch, onChange).padding(horizontal = horizontalPadding, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f makes the label take the free width and pushes the switch to the end edge.
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // A null onCheckedChange leaves the switch display-only, so one tap is not handled twice.
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}
