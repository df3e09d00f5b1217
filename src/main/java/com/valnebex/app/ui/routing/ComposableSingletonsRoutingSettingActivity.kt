/*
 * Holds four reusable composable lambdas. Three of them draw drawables as Material 3 Icons with
 * localized descriptions. The fourth renders a section title as padded Text.
 */
package com.valnebex.app.ui.routing

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.valnebex.app.R

/**
 * ruleListTitle is a LazyItemScope extension, so it can be passed directly as lazy list item
 * content. The icon lambdas take no receiver and fit any plain composable slot. The title's
 * bodyLarge style is read from MaterialTheme at call time, so it follows whichever theme encloses
 * the caller.
 */
internal object ComposableSingletonsRoutingSettingActivity {
    // Add rule icon
    val addRuleIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_add_24dp),
            contentDescription = stringResource(R.string.acc_add_rule)
        )
    }

    // Overflow menu icon
    val moreIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_more_vert_24dp),
            contentDescription = stringResource(R.string.acc_more)
        )
    }

    // Rule list section title
    val ruleListTitle: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.routing_settings_rule_title),
            modifier = Modifier.padding(16.dp),
            style = MaterialTheme.typography.bodyLarge
        )
    }

    // Edit action icon
    val editIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_edit_24dp),
            contentDescription = stringResource(R.string.acc_edit)
        )
    }
}
