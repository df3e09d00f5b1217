/*
 * Shows a modal bottom sheet listing the filtered servers so the user can pick one by guid. Each
 * row of state.serversFiltered is a pair: the first value is the guid and the second is a nullable
 * profile. The guid serves as both the list key and the value passed to onPick. The row whose guid
 * equals currentGuid shows a check mark.
 */
package com.valnebex.app.ui.main

import android.annotation.SuppressLint
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
@SuppressLint("StateFlowValueCalledInComposition")
private fun LocationPickerSheetContent(
    state: HomeUiState,
    currentGuid: String?,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Only onDismiss is tied to the sheet's dismiss request; tapping a row calls onPick alone, so
    // closing the sheet after a pick is up to the caller.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
            Text("Choose location", fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
            LazyColumn(Modifier.fillMaxWidth()) {
                // Guids are the lazy-list keys, so they must be unique within serversFiltered or
                // the list throws on a duplicate key.
                items(state.serversFiltered, key = { it.first }) { row ->
                    val guid = row.first
                    val profile = row.second
                    // With a null currentGuid no row matches, so none is marked.
                    val serverSelected = guid == currentGuid
                    Surface(
                        onClick = { onPick(guid) },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Row(
                            Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Falls back to the guid when the profile has no remarks
                            Text(
                                profile?.remarks ?: guid,
                                Modifier.weight(1f),
                                style = MaterialTheme.typography.bodySmall,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                            if (serverSelected) {
                                Text("✓", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
            // Leaves a gap between the last row and the sheet's bottom edge.
            Spacer(Modifier.size(12.dp))
        }
    }
}
