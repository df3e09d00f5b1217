/*
 * Draws one proxy chain member as a row and turns taps into writes on state objects the caller
 * owns. The row keeps no state of its own. editingMemberKey, memberToDeleteKey and the two lists
 * are hoisted MutableState values, so the caller's code decides what follows each write. Members
 * are identified by memberKey rather than by list position. Dragging works through the item scope
 * passed in from the surrounding reorderable list.
 */
package com.valnebex.app.ui.server

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valnebex.app.R
import com.valnebex.app.ui.compose.reorderableDragHandle
import sh.calvin.reorderable.ReorderableCollectionItemScope

// One reorderable entry of the proxy chain: drag handle, member label and delete button.
@Composable
private fun ProxyChainMemberRow(
    scope: ReorderableCollectionItemScope,
    editingMemberKey: MutableState<String?>,
    memberKey: String,
    member: String,
    members: MutableState<List<String>>,
    memberKeys: MutableState<List<String>>,
    memberToDeleteKey: MutableState<String?>
 ) {
        // Children go in the order handle, label, delete button. Only the label takes weight, so
        // it fills the width left after the handle and the 36dp button.
        Row(
             verticalAlignment = Alignment.CenterVertically
        , modifier = Modifier.fillMaxWidth().padding(
             start = 8.dp
        , top = 6.dp
        , end = 4.dp
        , bottom = 6.dp
        )
        ) {
            // The drag handle modifier comes before the padding, so the 4dp padding lies inside
            // the draggable area and enlarges the grab target.
            Box (
                 contentAlignment = Alignment.TopStart
                , modifier = Modifier
                    .then(
                        scope.reorderableDragHandle()
                       )
                    .padding(
                    4.dp)
                ) {
                // The null contentDescription marks this icon as decorative, so accessibility
                // services skip it.
                Icon(
                     painter = painterResource(R.drawable.ic_menu_24dp)
                    , contentDescription = null
                    , tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Surface (
                 shape = RoundedCornerShape(
                    8.dp)
                , color = MaterialTheme.colorScheme.surfaceVariant.copy(
                    alpha = 0.5f)
                , modifier = Modifier
                    .weight(
                    1f)
                    .clickable {
                    // Only the key is recorded here; any editing UI depends on whatever observes
                    // editingMemberKey.
                    editingMemberKey.value = memberKey
                    }
                ) {
                // A blank member shows a placeholder string in dimmed, normal-weight text. A
                // chosen member shows its own value in full colour and medium weight, cut to two
                // lines with an ellipsis.
                Text(
                     modifier = Modifier.padding(
                         horizontal = 12.dp
                        , vertical = 8.dp
                    )
                    , text = member.ifBlank { stringResource(R.string.server_proxy_chain_member_unselected)
                        }
                    , color = (if (member.isBlank()) 
                        MaterialTheme.colorScheme.onSurfaceVariant.copy(
                         alpha = 0.7f)
                        else 
                        MaterialTheme.colorScheme.onSurface)
                    , style = MaterialTheme.typography.bodyMedium
                    , fontWeight = (if (member.isBlank()) 
                        FontWeight.Normal
                        else 
                        FontWeight.Medium)
                    , maxLines = 2
                    , overflow = TextOverflow.Ellipsis
                )
            }
            IconButton(
                 modifier = Modifier.padding(
                    start = 4.dp)
                    .size(
                    36.dp)
                , onClick = {
                    // An unselected member is dropped right away; a selected one asks for confirmation first.
                    if (member.isBlank())
                        {
                            // The helper receives both lists and the key. The first and second
                            // components of its result become the new member list and key list.
                            val removed = withoutProxyChainMember(
                                 members.value
                                , memberKeys.value
                                , memberKey
                                )
                            // Both states are reassigned with new list values instead of being
                            // changed in place, so observers of the MutableState see the update.
                            members.value = removed.component1()
                            memberKeys.value = removed.component2()
                        }
                        else 
                        {
                            // Nothing is removed at this point; removal waits on whatever code
                            // observes memberToDeleteKey.
                            memberToDeleteKey.value = memberKey
                        }
                    }
                , content = {
                    Icon(
                         painter = painterResource(R.drawable.ic_delete_24dp)
                        , contentDescription = null
                    )
                }
            )
        }
}
