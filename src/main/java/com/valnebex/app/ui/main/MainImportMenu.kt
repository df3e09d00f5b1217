/*
 * Builds the main screen's import and overflow dropdown menus and the per-server action dialog.
 * The two menus hand enum entries to a shared dropdown, while the dialog filters ServerMenuAction
 * entries through serverMenuActions and routes the chosen one to onAction or onRemove.
 */
package com.valnebex.app.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.valnebex.app.dto.entities.ProfileItem
import com.valnebex.app.extension.isComplexType
import com.valnebex.app.ui.compose.AppDropdownMenuItems
import com.valnebex.app.ui.compose.SelectListDialog

/**
 * An action is dropped if management actions are excluded and it is not a share action, or if the
 * profile is complex and the action lacks complex support; with includeManagementActions false,
 * only share actions survive.
 */
internal fun serverMenuActions(
    isComplexProfile: Boolean,
    includeManagementActions: Boolean,
): List<ServerMenuAction> =
    ServerMenuAction.entries.filterNot { action ->
        (!includeManagementActions && !action.isShareAction()) ||
                (isComplexProfile && !action.supportsComplexProfiles)
    }

@Composable
internal fun ImportMenuContent(onAction: (MainAction) -> Unit) {
    AppDropdownMenuItems(
        items = ImportMenuAction.entries,
        label = { it.labelRes },
        onSelected = { onAction(it.action) },
    )
}

@Composable
internal fun MoreMenuContent(onSelected: (MainMoreMenuAction) -> Unit) {
    AppDropdownMenuItems(
        items = MainMoreMenuAction.entries,
        label = { it.labelRes },
        onSelected = onSelected,
    )
}

@Composable
internal fun ShareMethodDialog(
    guid: String,
    profile: ProfileItem,
    more: Boolean,
    onDismiss: () -> Unit,
    onAction: (MainAction) -> Unit,
    onRemove: (guid: String, remarks: String) -> Unit,
) {
    val shareOptions = serverMenuActions(
        isComplexProfile = profile.configType.isComplexType(),
        includeManagementActions = more,
    )

    SelectListDialog(
        items = shareOptions,
        label = { option -> stringResource(option.labelRes) },
        onSelected = { option ->
            onDismiss()
            when (option) {
                ServerMenuAction.ShareQRCode -> onAction(MainAction.ShareQRCode(guid))
                ServerMenuAction.ShareClipboard -> onAction(MainAction.ShareClipboard(guid))
                ServerMenuAction.ShareFullContent -> onAction(MainAction.ShareFullContent(guid))
                ServerMenuAction.Edit -> onAction(MainAction.EditServer(guid, profile))
                // Delete goes to onRemove with the profile's remarks instead of through onAction.
                ServerMenuAction.Delete -> onRemove(guid, profile.remarks)
            }
        },
        onDismiss = onDismiss,
    )
}
