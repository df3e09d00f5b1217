/*
 * Draws one compact location row: a flag, a name, a server-count subtitle, and a button that opens
 * or closes this location's details. The button writes into the shared expandedLocationKey state,
 * which holds one key or null, so opening this row replaces whichever key was stored before.
 */
package com.valnebex.app.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valnebex.app.handler.SmartServerSelector

/**
 * ردیف فشرده لوکیشن: پرچم + نام + تعداد سرور + دکمه «جزئیات».
 * حالت جزئیات (لیست سرورها) فقط با زدن دکمه باز می‌شود.
 */
@Composable
internal fun LocationGroupRowContent(
    loc: SmartServerSelector.LocationGroup,
    isExpanded: Boolean,
    isSelected: Boolean,
    expandedLocationKey: MutableState<String?>
) {
    // SpaceBetween pushes the info group to the start and the action group to the end.
    Row(
        modifier = Modifier.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // weight(1f) gives this group all leftover width, so the button and check mark keep their
        // natural size at the far end.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(loc.flagEmoji, fontSize = 22.sp)
            Column(horizontalAlignment = Alignment.Start) {
                Text(
                    loc.displayName,
                    style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold)
                )
                // The count is serverGuids.size, so three GUIDs produce a subtitle starting with
                // 3.
                Text(
                    "${loc.serverGuids.size} سرور (انتخاب هوشمند بهترین سرور)",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        // The toggle is remembered per isExpanded and loc; when expanded it stores null
        // (collapse), otherwise it stores loc.key.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // باز یا بسته کردن جزئیات همین لوکیشن
            val toggleDetails = remember(isExpanded, loc) {
                { expandedLocationKey.value = if (isExpanded) null else loc.key }
            }
            TextButton(onClick = toggleDetails) {
                Text(if (isExpanded) "بستن" else "جزئیات")
            }
            // The check mark depends only on isSelected, separately from expansion.
            if (isSelected) {
                Text("✓", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            }
        }
    }
}
