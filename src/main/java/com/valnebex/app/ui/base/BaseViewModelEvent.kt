/*
 * Sealed set of common view model events, currently only FinishActivity.
 */
package com.valnebex.app.ui.base

sealed interface BaseViewModelEvent : ViewModelEvent {
    object FinishActivity : BaseViewModelEvent
}
