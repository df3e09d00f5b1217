/*
 * Keeps the main drawer's fixed pieces as parameterless composable lambdas held in top-level vals,
 * so the same lambda instances can be passed as slot content without being rebuilt. The pieces are
 * a subscription badge, a guest header, and label/icon pairs for the drawer entries. None of them
 * reads state. Each draws only from resources, the Material theme or AppDesignTokens, so its
 * output changes only with the theme or the configuration.
 */
package com.valnebex.app.ui.main

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.valnebex.app.R
import com.valnebex.app.ui.compose.AppDesignTokens

/**
 * The dot and the text both take AppDesignTokens.success, so the two always share one color, and
 * the Row's 4dp spacing separates them.
 */
internal val activeSubscriptionBadge: @Composable () -> Unit = @Composable {
    Row(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The Box has no content, so size fixes its 6dp square. Clip comes before background so
        // the fill is painted inside the circle; with the order swapped, the square would be
        // filled.
        Box(
            modifier = Modifier.size(6.dp).clip(CircleShape).background(AppDesignTokens.success)
        )
        Text(
            text = "اشتراک فعال",
            color = AppDesignTokens.success,
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
        )
    }
}

/**
 * fillMaxSize with centered arrangement and alignment places the logo and text in the middle of
 * whatever space the caller gives the header.
 */
internal val guestDrawerHeader: @Composable () -> Unit = @Composable {
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null contentDescription marks the logo as decorative, so accessibility services skip
        // it and read the app name below.
        Image(
            painter = painterResource(R.mipmap.ic_launcher_foreground),
            contentDescription = null,
            modifier = Modifier.size(100.dp)
        )
        Text(
            text = stringResource(R.string.app_name),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleLarge
        )
        // This puts a 4dp gap between the app name and the prompt.
        Spacer(modifier = Modifier.height(4.dp))
        // Primary color and bold weight set the prompt apart from the onSurface app name above it.
        Text(
            text = "ورود یا ثبت‌نام در حساب ❯",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold)
        )
    }
}

internal val classicServersLabel: @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.title_classic_servers))
}

internal val classicServersIcon: @Composable () -> Unit = @Composable {
    Icon(
        painter = painterResource(R.drawable.ic_routing_24dp),
        contentDescription = null
    )
}

internal val officialWebsiteLabel: @Composable () -> Unit = @Composable {
    Text(text = "وب‌سایت رسمی")
}

internal val officialWebsiteIcon: @Composable () -> Unit = @Composable {
    Icon(
        painter = painterResource(R.drawable.ic_website_24dp),
        contentDescription = null
    )
}

internal val instagramLabel: @Composable () -> Unit = @Composable {
    Text(text = "اینستاگرام")
}

/**
 * This reuses ic_website_24dp, as officialWebsiteIcon and telegramIcon do, so all three entries
 * show the same glyph.
 */
internal val instagramIcon: @Composable () -> Unit = @Composable {
    Icon(
        painter = painterResource(R.drawable.ic_website_24dp),
        contentDescription = null
    )
}

internal val telegramLabel: @Composable () -> Unit = @Composable {
    Text(text = "تلگرام")
}

internal val telegramIcon: @Composable () -> Unit = @Composable {
    Icon(
        painter = painterResource(R.drawable.ic_website_24dp),
        contentDescription = null
    )
}

internal val logoutLabel: @Composable () -> Unit = @Composable {
    Text(
        text = "خروج از حساب کاربری",
        color = MaterialTheme.colorScheme.error
    )
}

/**
 * The error tint matches the color of logoutLabel, so the logout entry's icon and text read as
 * one.
 */
internal val logoutIcon: @Composable () -> Unit = @Composable {
    Icon(
        painter = painterResource(R.drawable.ic_delete_24dp),
        contentDescription = null,
        tint = MaterialTheme.colorScheme.error
    )
}
