/*
 * Builds the contents of a modal navigation drawer that fills three-quarters of the screen width
 * and scrolls vertically, with a scrollbar that tracks the same scroll state. A header comes
 * first, and its form depends on whether PasarguardManager reports a logged-in session. Next come
 * a fixed server-list entry and one entry per destination, with a divider between the primary and
 * secondary groups. Social links from the branding info follow when they qualify, and a logout
 * entry ends the list when logged in. Destination clicks go through onNavigate, the server entry
 * through onOpenClassicServerList, and links through Utils.openUri.
 */
package com.valnebex.app.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valnebex.app.R
import com.valnebex.app.pasarguard.PasarguardManager
import com.valnebex.app.ui.compose.AppDesignTokens
import com.valnebex.app.ui.compose.AppDivider
import com.valnebex.app.ui.compose.verticalScrollbar
import com.valnebex.app.util.Utils

/**
 * First group of drawer destinations. Its size also decides where the divider falls in the
 * combined list, so moving an item between this list and the tail moves the divider with it.
 */
private val primaryDrawerItems = listOf(
    MainDestination.UserAccount,
    MainDestination.Diagnostics,
    MainDestination.SupportChat,
    MainDestination.Subscriptions,
    MainDestination.PerAppProxy,
    MainDestination.Routing,
    MainDestination.UserAssets,
    MainDestination.Settings,
)

/**
 * Full ordered list the drawer renders: the primary items, then three trailing items appended
 * after them. Because the primary items come first, any index below primaryDrawerItems.size is a
 * primary entry. With the eight items above, index 8 is Logcat, and the divider is drawn just
 * before it.
 */
private val drawerItems = primaryDrawerItems + listOf(
    MainDestination.Logcat,
    MainDestination.BackupRestore,
    MainDestination.About,
)

/**
 * The branding default reads PasarguardManager.cachedBranding at each call that omits the
 * argument. Passing null hides the whole social-links section.
 */
@Composable
fun MainDrawerContent(
    drawerState: DrawerState,
    onNavigate: (MainDestination) -> Unit,
    onOpenClassicServerList: () -> Unit = {},
    branding: PasarguardManager.BrandingInfo? = PasarguardManager.cachedBranding,
) {
    // Captured so the social-link click handlers can hand a context to Utils.openUri.
    val context = LocalContext.current
    // One scroll state is shared by verticalScroll and verticalScrollbar, so the scrollbar follows
    // the same offset as the content.
    val drawerScrollState = rememberScrollState()

    ModalDrawerSheet(
        drawerState = drawerState,
        modifier = Modifier.fillMaxWidth(0.75f),
        drawerContainerColor = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier
                .verticalScroll(drawerScrollState)
                .verticalScrollbar(drawerScrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The session check runs during composition and picks between the account header and
            // the icon-only header. It is read again further down to decide whether the logout
            // entry is shown.
            if (PasarguardManager.isLoggedIn()) {
                // A null username falls back to a fixed display name. A null phone becomes an
                // empty string, which the isNotBlank check below treats as absent.
                val username = PasarguardManager.getUsername() ?: "کاربر رها گیگا"
                val phone = PasarguardManager.getPhone() ?: ""
                // The avatar letter is the username's first character, uppercased; for example
                // "sara" gives "S". "F" is used only when the username is an empty string.
                val firstChar = username.firstOrNull()?.uppercaseChar()?.toString() ?: "F"
                // Keyed on onNavigate so the same lambda instance survives recomposition and is
                // rebuilt only when the caller supplies a different callback.
                val openAccount = remember(onNavigate) {
                    { onNavigate(MainDestination.UserAccount) }
                }
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = openAccount),
                    color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f),
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 20.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // A 64dp circular avatar. The gradient lists the same color twice, so it
                        // paints as a solid fill.
                        Box(
                            modifier = Modifier
                                .size(64.dp)
                                .clip(CircleShape)
                                .background(
                                    brush = Brush.linearGradient(
                                        listOf(AppDesignTokens.brandSecondary, AppDesignTokens.brandSecondary),
                                    ),
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = firstChar,
                                color = Color.White,
                                style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold),
                            )
                        }
                        Text(
                            text = username,
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                        )
                        // Hides the phone line when the value was null (mapped to "") or contains
                        // only whitespace.
                        if (phone.isNotBlank()) {
                            Text(
                                text = phone,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // This badge appears for every logged-in user. Its text is fixed and not
                        // derived from any account field.
                        Surface(
                            shape = RoundedCornerShape(8.dp),
                            color = AppDesignTokens.success.copy(alpha = 0.15f),
                        ) {
                            Text(
                                text = "⭐ حساب فعال",
                                color = AppDesignTokens.success,
                                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold),
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                            )
                        }
                        Text(
                            text = "مشاهده حساب و خدمات ❯",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Medium),
                        )
                    }
                }
            } else {
                // The logged-out header also opens UserAccount, so the same destination serves as
                // both the login entry and the account view.
                val openAccount = remember(onNavigate) {
                    { onNavigate(MainDestination.UserAccount) }
                }
                // Fixed 180dp height holding only a centered 88dp people icon, with no text.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(180.dp)
                        .clickable(onClick = openAccount),
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(88.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                modifier = Modifier
                                    .fillMaxSize(),
                                painter = painterResource(R.drawable.ic_round_people_alt_24),
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.primary,
                            )
                        }
                    }
                }
            }
            // The server entry is kept outside drawerItems and always sits first. Its callback
            // defaults to a no-op, so the row does nothing unless the caller provides a handler.
            NavigationDrawerItem(
                label = { Text(stringResource(R.string.title_server)) },
                selected = false,
                onClick = onOpenClassicServerList,
                modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
                icon = {
                    Icon(
                        painter = painterResource(R.drawable.ic_drawer_server),
                        contentDescription = null,
                    )
                },
            )
            // The divider is drawn when the index reaches the primary list's size, so it lands
            // between the two groups. If the primary list grew to cover every item, no divider
            // would appear.
            drawerItems.forEachIndexed { index, destination ->
                if (index == primaryDrawerItems.size) {
                    AppDivider()
                }
                // Keyed on both the callback and the destination, so each row keeps its own stable
                // lambda across recompositions.
                val navigate = remember(onNavigate, destination) {
                    { onNavigate(destination) }
                }
                NavigationDrawerItem(
                    label = { Text(stringResource(destination.labelRes)) },
                    selected = false,
                    onClick = navigate,
                    modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
                    icon = {
                        Icon(
                            painter = painterResource(destination.iconRes),
                            contentDescription = null,
                        )
                    },
                )
            }

            // The section appears only when social links are enabled overall and at least one link
            // is both enabled and non-blank. For example, if websiteEnabled is true but websiteUrl
            // is "  " and the other two links are disabled, the condition is false and not even
            // the divider is drawn. Each inner check repeats its link's part of the condition, so
            // only qualifying links become rows.
            if (branding != null && branding.socialLinksEnabled &&
                ((branding.websiteEnabled && branding.websiteUrl.isNotBlank()) ||
                    (branding.instagramEnabled && branding.instagramUrl.isNotBlank()) ||
                    (branding.telegramEnabled && branding.telegramUrl.isNotBlank()))
            ) {
                AppDivider()
                if (branding.websiteEnabled && branding.websiteUrl.isNotBlank()) {
                    // The handler is rebuilt when the context or branding changes by equality, and
                    // it reads websiteUrl from the branding captured at that time.
                    val onClickWebsite = remember(context, branding) {
                        { Utils.openUri(context, branding.websiteUrl) }
                    }
                    NavigationDrawerItem(
                        label = { Text("وبسایت") },
                        selected = false,
                        onClick = onClickWebsite,
                        modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
                        icon = { Icon(painterResource(R.drawable.ic_round_language_24), contentDescription = null) },
                    )
                }
                if (branding.instagramEnabled && branding.instagramUrl.isNotBlank()) {
                    // Same caching as the website handler, but it opens instagramUrl.
                    val onClickInstagram = remember(context, branding) {
                        { Utils.openUri(context, branding.instagramUrl) }
                    }
                    NavigationDrawerItem(
                        label = { Text("اینستاگرام") },
                        selected = false,
                        onClick = onClickInstagram,
                        modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
                        icon = { Icon(painterResource(R.drawable.ic_round_camera_alt_24), contentDescription = null) },
                    )
                }
                if (branding.telegramEnabled && branding.telegramUrl.isNotBlank()) {
                    // Same caching as the website handler, but it opens telegramUrl.
                    val onClickTelegram = remember(context, branding) {
                        { Utils.openUri(context, branding.telegramUrl) }
                    }
                    NavigationDrawerItem(
                        label = { Text("تلگرام") },
                        selected = false,
                        onClick = onClickTelegram,
                        modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
                        icon = { Icon(painterResource(R.drawable.ic_round_send_24), contentDescription = null) },
                    )
                }
            }

            // A second, separate read of the session state, so the logout row tracks the same
            // check as the header only when both reads agree within one composition.
            if (PasarguardManager.isLoggedIn()) {
                AppDivider()
                // Keyed only on onNavigate, because the session call goes to PasarguardManager
                // directly rather than through a captured value.
                val doLogout = remember(onNavigate) {
                    {
                        // The session is cleared before navigating, so it is already gone by the
                        // time the UserAccount navigation runs.
                        PasarguardManager.clearSession()
                        onNavigate(MainDestination.UserAccount)
                    }
                }
                NavigationDrawerItem(
                    label = { Text("خروج از حساب") },
                    selected = false,
                    onClick = doLogout,
                    modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
                    icon = {
                        Icon(
                            painter = painterResource(R.drawable.ic_logout_24),
                            contentDescription = null,
                            tint = AppDesignTokens.error,
                        )
                    },
                )
            }
        }
    }
}
