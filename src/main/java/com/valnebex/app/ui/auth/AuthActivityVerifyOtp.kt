/*
 * Verifies a phone OTP with PasarguardManager and routes the auth screen by the result. On success
 * it shows a sign-up or welcome toast, chosen by isNew, and restarts the task at MainActivity. On
 * failure it stores the error text for display. The loading flag is cleared before either branch
 * runs.
 */
package com.valnebex.app.ui.auth

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.valnebex.app.pasarguard.PasarguardManager
import com.valnebex.app.ui.main.MainActivity

suspend fun verifyOtp(code: String, referralCode: MutableState<String>, phoneNumber: MutableState<String>, isLoading: MutableState<Boolean>, context: Context, activity: AuthActivity, errorMessage: MutableState<String>) {
    // Referral input that is only whitespace counts as none, so the reseller code is sent instead.
    val refToSend = referralCode.value.trim().ifBlank {
        PasarguardManager.getResellerCode()
    }

    val result = PasarguardManager.verifyOtp(phoneNumber.value, code, refToSend)

    isLoading.value = false
    result.onSuccess { resData ->
        val startupMsg = if (resData.isNew) {
            "ثبت\u200cنام شما با موفقیت انجام شد! اشتراک فعال و سرورها بارگذاری شدند."
        } else {
            "خوش آمدید! اشتراک و سرورهای شما بارگذاری شدند."
        }
        Toast.makeText(
            context,
            startupMsg,
            Toast.LENGTH_LONG
        ).show()

        val intent = Intent(context, MainActivity::class.java).apply {
            // Clearing the task leaves no auth screen for Back to return to.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        activity.startActivity(intent)
        activity.finish()
    }
    result.onFailure {
        errorMessage.value = it.message ?: "کد تایید نادرست است یا منقضی شده است."
    }
}
