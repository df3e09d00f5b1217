/*
 * Holds five composable lambdas as fields of one object, so each is built once and the same
 * instance can be passed wherever icon or list-item content is expected. Four of them draw an Icon
 * from a drawable plus a localized content description, and one draws the chain members header
 * text inside a lazy list item. No state is shared and no call order is required.
 */
package com.valnebex.app.ui.server

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.valnebex.app.R

internal object `ComposableSingletons$ServerProxyChainActivityKt` {
  /**
   * The cast, repeated in every field, gives callers a plain composable function type instead of
   * the wrapper type that composableLambdaInstance returns.
   */
  internal val deleteIcon: @Composable () -> Unit = composableLambdaInstance(
      -313852097,
      false,
      @Composable {
        // The content description comes from stringResource, so screen readers announce the
        // localized delete label.
        Icon(
          painterResource(R.drawable.ic_delete_24dp),
          stringResource(R.string.acc_delete))
      }) as @Composable () -> Unit

  internal val saveIcon: @Composable () -> Unit = composableLambdaInstance(
      -1183654812,
      false,
      @Composable {
        Icon(
          painterResource(R.drawable.ic_fab_check),
          stringResource(R.string.acc_save))
      }) as @Composable () -> Unit

  internal val addMemberIcon: @Composable () -> Unit = composableLambdaInstance(
      1129380424,
      false,
      @Composable {
        Icon(
          painterResource(R.drawable.ic_add_24dp),
          stringResource(R.string.acc_add_member))
      }) as @Composable () -> Unit

  // Header shown above the chain member list
  internal val membersHeader: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
      1196043522,
      false,
      @Composable fun LazyItemScope.() {
        // Because the lambda's receiver is LazyItemScope, it can only be passed where a lazy list
        // item's content is expected.
        Text(
          stringResource(R.string.server_proxy_chain_members),
          modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp),
          style = MaterialTheme.typography.bodyLarge)
      }) as @Composable LazyItemScope.() -> Unit

  /**
   * Uses the same drawable as deleteIcon but a different label, so screen readers can tell the two
   * actions apart even though they look alike apart from size and tint.
   */
  internal val removeMemberIcon: @Composable () -> Unit = composableLambdaInstance(
      196533083,
      false,
      @Composable {
        // The resource lookups and the theme color are read inside the composition, so the icon
        // follows configuration and theme changes.
        // Sized at 20.dp, smaller than the default icon size, and tinted with onSurfaceVariant so
        // the remove action stays visually secondary.
        Icon(
          painterResource(R.drawable.ic_delete_24dp),
          stringResource(R.string.acc_remove),
          Modifier.size(20.dp),
          MaterialTheme.colorScheme.onSurfaceVariant)
      }) as @Composable () -> Unit
}
