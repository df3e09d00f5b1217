/*
 * Holds fixed composable lambdas for the free-tier screen: icons, button labels, and a dialog icon
 * and title. Each is a val in an object, so it is created once and the same lambda instance is
 * reused on every use. The refresh action passes the refresh icon lambda as its button content and
 * calls FreeTierManager.refreshStatus on click. Every other value only draws static text or a
 * drawable and keeps no state.
 */
package com.valnebex.app.ui.freetier

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.valnebex.app.R
import com.valnebex.app.ui.compose.AppDesignTokens

public object `ComposableSingletons$FreeTierActivityKt` {
  /**
   * Tinted with the theme's primary color, so it follows whichever MaterialTheme is in effect
   * where it is composed.
   */
  internal val refreshIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_refresh_24dp), contentDescription =
            "بروزرسانی وضعیت", tint = MaterialTheme.colorScheme.primary)
  }

  /**
   * The RowScope receiver lets this be placed in a row-scoped slot. Clicking only asks
   * FreeTierManager to refresh and keeps no local state.
   */
  internal val refreshAction: @Composable RowScope.() -> Unit = {
    IconButton(onClick = { FreeTierManager.refreshStatus() }, content = refreshIcon)
  }

  internal val giftBadgeIcon: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
      // It has no content description, so accessibility services ignore it. Its white tint is
      // fixed and does not follow the theme.
      Icon(painter = painterResource(R.drawable.ic_gift_24dp), contentDescription = null,
              modifier = Modifier.size(24.dp), tint = Color.White)
    }
  }

  // Intentionally empty content.
  internal val emptyContent: @Composable () -> Unit = {
  }

  // Intentionally empty content.
  internal val secondEmptyContent: @Composable () -> Unit = {
  }

  /**
   * The RowScope receiver matches the content slot of row-based buttons.
   */
  internal val viewPackagesButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "مشاهده و خرید بسته\u200cهای پرسرعت", color = Color.White, fontWeight =
            FontWeight.Bold)
  }

  internal val buyPackageButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "خرید بسته پرسرعت", color = Color.White, fontWeight = FontWeight.Bold)
  }

  internal val gotItButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "متوجه شدم")
  }

  /**
   * Uses the same gift drawable as giftBadgeIcon, but at 32dp and tinted with the brand secondary
   * token instead of white.
   */
  internal val exhaustedDialogIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_gift_24dp), contentDescription = null,
            modifier = Modifier.size(32.dp), tint = AppDesignTokens.brandSecondary)
  }

  /**
   * Center alignment only shows when the text is laid out wider than its content.
   */
  internal val exhaustedDialogTitle: @Composable () -> Unit = {
    Text(text = "سهمیه رایگان امروز تمام شد!", fontWeight = FontWeight.Bold, textAlign =
            TextAlign.Center)
  }
}
