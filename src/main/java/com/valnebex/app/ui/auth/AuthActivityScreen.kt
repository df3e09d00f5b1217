/*
 * Runs phone sign-in in two steps within one composable: first the phone number and an optional
 * referral code are sent to request a one-time code, then the five-digit code is passed to
 * verifyOtp. otpSent selects the step, isLoading disables inputs and buttons while a request runs,
 * and countdownSeconds, handed to countdownTick, gates the resend button. A referral code can be
 * typed or filled in by a QR scan, and a guest button skips sign-in by opening MainActivity.
 */
package com.valnebex.app.ui.auth

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.valnebex.app.R
import com.valnebex.app.pasarguard.PasarguardManager
import com.valnebex.app.ui.base.BaseComponentActivity
import com.valnebex.app.ui.main.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Sign-in screen: step 1 sends a code to the phone number, step 2 checks it (verifyOtp).
 */
class AuthActivity : BaseComponentActivity() {
    /**
     * Passes itself so the screen can start activities and finish.
     */
    @Composable
    override fun ScreenContent() {
        AuthScreen(this)
    }
}

/** Keeps digits only (Persian and Arabic digits become 0-9), at most [max] of them. */
internal fun digitsOnly(text: String, max: Int): String =
    text.filter { it.isDigit() }.map { '0' + Character.digit(it, 10) }.joinToString("").take(max)

@Composable
private fun AuthScreen(activity: AuthActivity) {
    // Scope for sendCode and verification; its jobs are cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Kept as a MutableState object rather than a delegated var so it can be passed to verifyOtp.
    val phoneNumber = remember { mutableStateOf("") }
    // Trimmed when sent; the field itself accepts any text.
    val referralCode = remember { mutableStateOf("") }
    // True while sendOtp or verification runs; every input and button checks it.
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    // Seconds left before a resend is allowed; 0 enables the resend button.
    val countdownSeconds = remember { mutableStateOf(0) }
    // false shows the phone step, true the code step.
    var otpSent by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    // A scanned referral code fills the field; a cancelled scan has no contents.
    val scanReferral = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let { referralCode.value = it.trim() }
    }

    // Each tick changes the key, so the effect runs again until the countdown reaches zero.
    LaunchedEffect(countdownSeconds.value) { countdownTick(countdownSeconds) }

    // Shared by the first send and the resend button.
    fun sendCode() {
        // Only a blank number is rejected here; the field already caps it at 11 digits.
        if (phoneNumber.value.isBlank()) {
            errorMessage.value = "شماره موبایل را وارد کنید."
            return
        }
        // Clears any earlier error before the new request starts.
        errorMessage.value = ""
        isLoading.value = true
        // On the main dispatcher, so the state writes after the call happen on the UI thread.
        scope.launch(Dispatchers.Main) {
            // A blank referral is sent as null rather than as an empty string.
            val result = PasarguardManager.sendOtp(phoneNumber.value, referralCode.value.trim().ifBlank { null })
            // Reset before branching, so both success and failure re-enable the controls.
            isLoading.value = false
            result.onSuccess {
                otpSent = true
                // A resend starts with an empty code field.
                code = ""
                // Without a cooldown from the server, 60 seconds is used.
                countdownSeconds.value = it.cooldown_seconds ?: 60
            }.onFailure {
                errorMessage.value = it.message ?: "خطا در ارسال کد تایید"
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(text = stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
        // The heading switches to naming the number once a code has been sent.
        Text(
            text = if (otpSent) "کد تایید به ${phoneNumber.value} ارسال شد." else "ورود / ثبت\u200cنام با شماره موبایل",
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(8.dp))

        if (!otpSent) {
            OutlinedTextField(
                value = phoneNumber.value,
                onValueChange = { phoneNumber.value = digitsOnly(it, 11) },
                label = ComposableSingletonsAuthActivity.phoneNumberLabel,
                placeholder = ComposableSingletonsAuthActivity.phoneNumberPlaceholder,
                singleLine = true,
                enabled = !isLoading.value,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = referralCode.value,
                onValueChange = { referralCode.value = it },
                label = ComposableSingletonsAuthActivity.referralCodeLabel,
                supportingText = ComposableSingletonsAuthActivity.referralCodeHint,
                trailingIcon = if (referralCode.value.isNotEmpty()) {
                    { IconButton(onClick = { referralCode.value = "" }, content = ComposableSingletonsAuthActivity.clearIcon) }
                } else {
                    { IconButton(onClick = { scanReferral.launch(ScanOptions()) }, content = ComposableSingletonsAuthActivity.scanQrIcon) }
                },
                singleLine = true,
                enabled = !isLoading.value,
                modifier = Modifier.fillMaxWidth()
            )
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.08f))
            ) {
                ComposableSingletonsAuthActivity.agentPerks()
            }
            // Same handler as the resend button; it is disabled while a request runs.
            Button(onClick = { sendCode() }, enabled = !isLoading.value, modifier = Modifier.fillMaxWidth()) {
                if (isLoading.value) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) else Text("ارسال کد تایید")
            }
        } else {
            OutlinedTextField(
                value = code,
                onValueChange = { code = digitsOnly(it, 5) },
                label = ComposableSingletonsAuthActivity.otpCodeLabel,
                placeholder = ComposableSingletonsAuthActivity.otpCodePlaceholder,
                singleLine = true,
                enabled = !isLoading.value,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                modifier = Modifier.fillMaxWidth()
            )
            Button(
                onClick = {
                    errorMessage.value = ""
                    isLoading.value = true
                    // On the main thread: verifyOtp shows a Toast and starts MainActivity.
                    scope.launch(Dispatchers.Main) { verifyOtp(code, referralCode, phoneNumber, isLoading, activity, activity, errorMessage) }
                },
                enabled = !isLoading.value && code.length == 5,
                modifier = Modifier.fillMaxWidth()
            ) {
                if (isLoading.value) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) else Text("تایید و ورود")
            }
            // The countdown line shows only while seconds remain.
            if (countdownSeconds.value > 0) {
                Text(text = "ارسال مجدد کد تا ${countdownSeconds.value} ثانیه دیگر", style = MaterialTheme.typography.bodySmall)
            }
            TextButton(
                onClick = { sendCode() },
                enabled = !isLoading.value && countdownSeconds.value == 0,
                content = ComposableSingletonsAuthActivity.resendCodeText
            )
            TextButton(
                onClick = {
                    otpSent = false
                    code = ""
                    errorMessage.value = ""
                    countdownSeconds.value = 0
                },
                enabled = !isLoading.value,
                content = ComposableSingletonsAuthActivity.changePhoneNumberText
            )
        }

        // The error line is shown under whichever step is active.
        if (errorMessage.value.isNotEmpty()) {
            Text(text = errorMessage.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }

        // Finishing the activity after starting MainActivity means back does not return to
        // sign-in.
        TextButton(
            onClick = {
                activity.startActivity(Intent(activity, MainActivity::class.java))
                activity.finish()
            },
            content = ComposableSingletonsAuthActivity.continueAsGuestText
        )
    }
}
