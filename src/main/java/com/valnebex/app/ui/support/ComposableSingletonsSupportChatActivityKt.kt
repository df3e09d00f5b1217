/*
 * Holds composable UI pieces for the support chat screen as lambda fields of one object, so each
 * lambda is created once when the object initializes. The receiver type of each field decides
 * where it can be passed: a RowScope content slot, a plain slot with no receiver, a ColumnScope
 * card body, or a lazy-list item. supportNoticeItem builds on supportNoticeContent by handing it
 * to a Card as its content.
 */
@file:Suppress("ktlint")

package com.valnebex.app.ui.support

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valnebex.app.R

// Shared composable lambdas used by the support chat screen.
object `ComposableSingletons$SupportChatActivityKt` {
    internal val signInButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "ورود / ثبت\u200cنام",
        )
    }

    /**
     * Fixed at 20dp, unlike refreshIcon, and tinted with the theme's primary color so it follows
     * the active color scheme.
     */
    internal val attachScreenshotIcon: @Composable () -> Unit = {
        Icon(
            modifier = Modifier.size(20.dp),
            painter = painterResource(R.drawable.ic_file_24dp),
            contentDescription = "ارسال اسکرین\u200cشات",
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * With no size modifier, this icon uses Icon's default size.
     */
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_refresh_24dp),
            contentDescription = "بروزرسانی",
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * Only the font size is set, so color and other text styling come from the surrounding slot or
     * theme.
     */
    internal val messagePlaceholder: @Composable () -> Unit = {
        Text(
            text = "پیام خود را بنویسید...",
            fontSize = 14.sp,
        )
    }

    /**
     * ColumnScope is the receiver type of Card's content parameter, so supportNoticeItem can pass
     * this lambda directly.
     */
    internal val supportNoticeContent: @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Clip comes before background so the fill is cut to the circle, which draws an 8dp
            // dot.
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(Color(0xFF22C55E)),
            )
            // Color and typography are read from MaterialTheme during composition, so a theme
            // change restyles this text.
            Text(
                text = "پیام\u200cهای شما برای واحد پشتیبانی در بله ارسال شده و پاسخ در این صفحه دریافت خواهد شد.",
                color = MaterialTheme.colorScheme.onSurface,
                lineHeight = 18.sp,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    /**
     * LazyItemScope lets this lambda serve as a lazy list item. The container is the primary color
     * at 8% alpha, so its tint also follows the theme.
     */
    internal val supportNoticeItem: @Composable LazyItemScope.() -> Unit = {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.08f),
            ),
            content = supportNoticeContent,
        )
    }
}
