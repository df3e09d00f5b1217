/*
 * Holds the auth screen's fixed composable slot content (field labels, placeholders, trailing
 * icons, a perks block and text-button bodies) as lambdas stored in vals of a singleton object, so
 * each use site gets the same lambda instance. Every lambda is parameterless and keeps no state,
 * so they can be used in any order. Colours and typography are read from MaterialTheme when each
 * lambda composes, so they follow the theme that encloses the call site.
 */
package com.valnebex.app.ui.auth

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.valnebex.app.R

/**
 * Compose lambda singletons used by the auth screen.
 */
object ComposableSingletonsAuthActivity {

    /**
     * Plain Text with no explicit style, so its size and colour come from LocalTextStyle and the
     * content colour provided by whichever slot hosts it.
     */
    internal val phoneNumberLabel: @Composable () -> Unit = {
        Text(text = "شماره موبایل")
    }

    /**
     * Only shows the expected format of 11 characters starting with 09; nothing here checks the
     * entered number.
     */
    internal val phoneNumberPlaceholder: @Composable () -> Unit = {
        Text(text = "09xxxxxxxxx")
    }

    /**
     * Referral code label.
     */
    internal val referralCodeLabel: @Composable () -> Unit = {
        Text(text = "کد یا شناسه نماینده (اختیاری)")
    }

    /**
     * Static hint only; the optional nature it states is not enforced in this object.
     */
    internal val referralCodeHint: @Composable () -> Unit = {
        Text(text = "اختیاری - در صورت داشتن کد معرف")
    }

    /**
     * Clear button icon.
     */
    internal val clearIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_delete_24dp),
            contentDescription = "Clear",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * QR scan button icon.
     */
    internal val scanQrIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_scan_24dp),
            contentDescription = "Scan QR",
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * Agent perks block.
     */
    internal val agentPerks: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(12.dp)
        ) {
            // Each perk row is a 16dp check icon, a 6dp gap and bodySmall text, centred vertically
            // so the icon lines up with the single text line.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // contentDescription is null because the icon is decorative; the text beside it
                // carries the meaning for accessibility.
                Icon(
                    painter = painterResource(id = R.drawable.ic_fab_check),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                // Horizontal gap between icon and text; the second row uses the same 6dp so the
                // two texts start at the same offset.
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = "دریافت آنی سرورهای اختصاصی و هوشمند",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // 4dp vertical gap separating the two perk rows inside the 12dp padded column.
            Spacer(modifier = Modifier.height(4.dp))
            // Mirrors the first row; change sizes, gap and tint in both rows together to keep them
            // aligned.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_fab_check),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = "خرید مستقیم پکیج و شارژ با کارت به کارت",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }

    /**
     * OTP screen labels.
     */
    internal val otpCodeLabel: @Composable () -> Unit = {
        Text(text = "کد تایید ۵ رقمی")
    }

    /**
     * Five bullets match the five-digit label above; this is only visual and does not limit input
     * length.
     */
    internal val otpCodePlaceholder: @Composable () -> Unit = {
        Text(text = "•••••")
    }

    /**
     * Text button content bodies.
     */
    internal val changePhoneNumberText: @Composable RowScope.() -> Unit = {
        Text(text = "تغییر شماره موبایل")
    }

    /**
     * RowScope receiver lets this lambda be passed directly as the content slot of a button whose
     * content runs in a RowScope.
     */
    internal val resendCodeText: @Composable RowScope.() -> Unit = {
        Text(text = "ارسال مجدد کد")
    }

    /**
     * Overrides the button's content colour with onBackground at 60% alpha via copy, so this
     * option looks muted while still following light or dark theme.
     */
    internal val continueAsGuestText: @Composable RowScope.() -> Unit = {
        Text(
            text = "ورود بدون حساب / ادامه به عنوان مهمان",
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f)
        )
    }
}
