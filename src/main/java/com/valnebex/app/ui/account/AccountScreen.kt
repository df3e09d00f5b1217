/*
 * Shows the signed-in account: profile and wallet, held packages, subscription usage, referral
 * link, a card top-up flow and the package catalogue, all read through PasarguardManager. On entry
 * one effect loads summary and subscription, then packages and card instructions, one after
 * another; every failure writes its text into a single message slot, so a later failure replaces
 * an earlier one. A top-up checks the typed amount against the card's limits and creates a payment
 * intent; a second effect keyed on that intent polls its status every three seconds until it ends
 * and reloads wallet data when paid. Buying a package or syncing the subscription card also
 * re-runs load.
 */
package com.valnebex.app.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.valnebex.app.R
import com.valnebex.app.dto.entities.SubscriptionUsageInfo
import com.valnebex.app.pasarguard.PasarguardManager
import com.valnebex.app.pasarguard.PasarguardManager.ActivePackageInfo
import com.valnebex.app.ui.auth.digitsOnly
import com.valnebex.app.ui.base.BaseComponentActivity
import com.valnebex.app.ui.compose.AppTopBar
import com.valnebex.app.ui.compose.NavigationBarsSpacer
import com.valnebex.app.ui.freetier.PackageList
import com.valnebex.app.ui.freetier.formatBytes
import com.valnebex.app.ui.main.SubscriptionInfoCard
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The signed-in user's account: wallet, packages, subscription, referral link and the card top-up. */
class AccountActivity : BaseComponentActivity() {
    /**
     * Hosts AccountScreen; its back action simply finishes the activity.
     */
    @Composable
    override fun ScreenContent() {
        AccountScreen(onBack = { finish() })
    }
}

/** How often a created payment intent's status is asked for. */
private const val INTENT_POLL_MILLIS = 3_000L

/**
 * US locale keeps Latin digits and comma grouping, e.g. 1500000 becomes "1,500,000".
 */
private fun toman(amount: Long) = String.format(Locale.US, "%,d", amount)

@Composable
fun AccountScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // Null until the first summary fetch succeeds; the wallet lines, held packages and referral
    // section stay hidden until then.
    var summary by remember { mutableStateOf<PasarguardManager.PaymentSummaryResponse?>(null) }
    var subInfo by remember { mutableStateOf<PasarguardManager.SubInfoResponse?>(null) }
    var packages by remember { mutableStateOf<List<PasarguardManager.RetailPackageItem>?>(null) }
    var card by remember { mutableStateOf<PasarguardManager.CardInstructionsResponse?>(null) }
    // Non-null while a payment is awaited: it swaps the amount form for payment details and is the
    // key of the polling effect.
    var intent by remember { mutableStateOf<PasarguardManager.PaymentIntentResponse?>(null) }
    // Raw amount text; the field keeps it to at most 12 digits.
    var amount by remember { mutableStateOf("") }
    // One status line for the whole screen: the last writer wins and null hides it.
    var message by remember { mutableStateOf<String?>(null) }

    // Wallet, packages held and subscription: read on opening, after a purchase and after a paid top-up.
    suspend fun load() {
        // The two fetches run in sequence and a failure of the first does not stop the second; if
        // both fail, the second error is what remains shown.
        PasarguardManager.fetchSummary().onSuccess { summary = it }.onFailure { message = it.message }
        PasarguardManager.fetchSubscriptionInfo().onSuccess { subInfo = it }.onFailure { message = it.message }
    }

    // Keyed on Unit, so this runs once each time the screen enters composition.
    LaunchedEffect(Unit) {
        load()
        // Packages and card instructions are fetched only after load has finished.
        PasarguardManager.fetchPackages().onSuccess { packages = it }.onFailure { message = it.message }
        PasarguardManager.fetchPaymentInstructions().onSuccess { card = it }.onFailure { message = it.message }
    }

    // A created intent: its status is polled until it is paid, expired or failed.
    LaunchedEffect(intent) {
        // A null key (initially, or after the reset at the end) returns at once without polling.
        val id = intent?.publicId ?: return@LaunchedEffect
        var status: String? = null
        // A failed check leaves status null, so the loop keeps polling; any status other than the
        // three final ones keeps it going as well.
        while (status != "paid" && status != "expired" && status != "failed") {
            // The wait comes first, so the first check happens three seconds after the intent is
            // created; leaving the screen cancels the effect at this delay.
            delay(INTENT_POLL_MILLIS)
            status = PasarguardManager.checkIntentStatus(id).onFailure { message = it.message }.getOrNull()
        }
        // Reloading runs before the message is set, so an error from load is overwritten by the
        // outcome message below.
        if (status == "paid") load()
        // Only "paid", "expired" or "failed" can reach here, so the else branch stands for
        // "failed".
        message = context.getString(
            when (status) {
                "paid" -> R.string.account_paid
                "expired" -> R.string.account_expired
                else -> R.string.account_failed
            }
        )
        // Clearing the intent restarts this effect with a null key, which returns immediately, and
        // brings the amount form back.
        intent = null
    }

    Scaffold(
        topBar = { AppTopBar(title = stringResource(R.string.title_user_account), onBack = onBack) },
        contentWindowInsets = WindowInsets(0)
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Drawn above the scrolling column so it stays visible wherever the user has scrolled.
            message?.let { Text(text = it, fontWeight = FontWeight.Bold, modifier = Modifier.padding(16.dp)) }
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Section {
                    // Username and phone are read from PasarguardManager on every recomposition;
                    // null values show as empty text.
                    Text(text = stringResource(R.string.account_username, PasarguardManager.getUsername().orEmpty()), fontWeight = FontWeight.Bold)
                    Text(text = stringResource(R.string.account_phone, PasarguardManager.getPhone().orEmpty()))
                    summary?.let {
                        Text(text = stringResource(R.string.account_wallet, toman(it.walletBalance)))
                        Text(text = stringResource(R.string.account_usable, toman(it.usableBalance)))
                    }
                }
                // Up to four package cards in a fixed order: active, queued, pending first use,
                // expired; a null slot is skipped.
                summary?.let { s ->
                    listOf(
                        R.string.account_package_active to s.activePackage,
                        R.string.account_package_queued to s.queuedPackage,
                        R.string.account_package_pending to s.pendingFirstUsePackage,
                        R.string.account_package_expired to s.expiredPackage
                    ).forEach { (label, pkg) -> pkg?.let { HeldPackage(stringResource(label), it) } }
                }
                subInfo?.let {
                    SubscriptionInfoCard(
                        usageInfo = SubscriptionUsageInfo(download = it.usedTraffic ?: 0, total = it.dataLimit ?: 0, expire = it.expire ?: 0),
                        groupTitle = stringResource(R.string.account_subscription, it.status.orEmpty()),
                        onOpenLink = {},
                        onSync = { scope.launch { load() } }
                    )
                }
                // The referral section needs a code; the link prefers referralUrl, falls back to
                // webReferralUrl, and the copy button appears only when one of them exists.
                summary?.referralCode?.let { code ->
                    Section {
                        Text(text = stringResource(R.string.account_referral_code, code))
                        val link = summary?.referralUrl ?: summary?.webReferralUrl
                        link?.let {
                            Text(text = it)
                            TextButton(onClick = {
                                clipboard.setText(AnnotatedString(it))
                                message = context.getString(R.string.account_link_copied)
                            }) { Text(text = stringResource(R.string.account_copy_link)) }
                        }
                    }
                }
                card?.let { c ->
                    val min = c.minimumAmountToman ?: 1
                    // Without a server maximum any amount can pass; the 12-digit cap on the field
                    // keeps toLongOrNull well below Long.MAX_VALUE, so parsing cannot overflow.
                    val max = c.maximumAmountToman ?: Long.MAX_VALUE
                    Section {
                        Text(text = stringResource(R.string.account_topup), fontWeight = FontWeight.Bold)
                        Text(text = "${c.destinationLabel.orEmpty()}: ${c.destinationValue.orEmpty()}")
                        Text(text = stringResource(R.string.account_bank, c.bankName.orEmpty(), c.accountHolder.orEmpty()))
                        c.instructions?.let { Text(text = it) }
                        Text(text = stringResource(R.string.account_amount_limits, toman(min), toman(max)))
                        // Local copy so the else branch can smart-cast the delegated intent state
                        // to non-null.
                        val shown = intent
                        if (shown == null) {
                            OutlinedTextField(
                                value = amount,
                                onValueChange = { amount = digitsOnly(it, 12) },
                                label = { Text(text = stringResource(R.string.account_amount)) },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth()
                            )
                            Button(onClick = {
                                val value = amount.toLongOrNull()
                                when {
                                    value == null -> message = context.getString(R.string.account_amount_empty)
                                    // With min 10000 and max 5000000, typing 500 shows the range
                                    // message and creates no intent.
                                    value < min || value > max -> message = context.getString(R.string.account_amount_range, toman(min), toman(max))
                                    else -> scope.launch {
                                        // The old message is cleared before the request; on
                                        // success the new intent starts polling and the amount
                                        // field is emptied.
                                        message = null
                                        PasarguardManager.createPaymentIntent(value)
                                            .onSuccess { intent = it; amount = "" }
                                            .onFailure { message = it.message }
                                    }
                                }
                            }, modifier = Modifier.fillMaxWidth()) { Text(text = stringResource(R.string.account_pay)) }
                        } else {
                            // While polling, this shows the server's payable amount, the card to
                            // pay, the reference code and, if given, the deadline.
                            Text(text = stringResource(R.string.account_payable, toman(shown.payableAmountToman)), fontWeight = FontWeight.Bold)
                            Text(text = stringResource(R.string.account_pay_to, c.destinationValue.orEmpty()))
                            Text(text = stringResource(R.string.account_reference, shown.referenceCode.orEmpty()))
                            shown.expiresAt?.let { Text(text = stringResource(R.string.account_pay_until, it)) }
                            Text(text = stringResource(R.string.account_waiting))
                        }
                    }
                }
                packages?.let {
                    Text(text = stringResource(R.string.account_packages), fontWeight = FontWeight.Bold)
                    // The package list reports through the same message slot, and a purchase
                    // reloads wallet and subscription.
                    PackageList(it, onMessage = { m -> message = m }, onBought = { scope.launch { load() } })
                }
                NavigationBarsSpacer()
            }
        }
    }
}

/** A package the account holds: name, status, traffic used and left, expiry. */
@Composable
private fun HeldPackage(label: String, pkg: ActivePackageInfo) {
    // The label names the slot (active, queued and so on) in front of the package name.
    Section {
        Text(text = "$label: ${pkg.name.orEmpty()}", fontWeight = FontWeight.Bold)
        Text(text = stringResource(R.string.account_package_status, pkg.status.orEmpty()))
        // Used and remaining traffic both go through formatBytes from the free-tier screen.
        Text(text = stringResource(R.string.account_package_traffic, formatBytes(pkg.usedTrafficBytes), formatBytes(pkg.remainingTrafficBytes)))
        pkg.expiresAt?.let { Text(text = stringResource(R.string.account_expiry, it)) }
    }
}

/**
 * Shared container for every block on this screen: a full-width card with 16dp padding and 4dp
 * between lines.
 */
@Composable
private fun Section(content: @Composable ColumnScope.() -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp), content = content)
    }
}
