package com.valnebex.app.ui.main

// مقدار هدف ثابت را هنگام فراخوانی به onSelectTarget می‌دهد.
internal class SelectTargetAction(
    private val onSelectTarget: (String) -> Unit,
    private val targetValue: String
) : () -> Unit {
    /**
     * Each call passes the same targetValue, fixed when the action is built, so repeated clicks
     * always select the same target.
     */
    override fun invoke() {
        onSelectTarget(targetValue)
    }
}
