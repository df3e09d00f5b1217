/*
 * Supplies AboutScreen as this activity's content, closing the activity when back is pressed.
 */
package com.valnebex.app.ui

import androidx.compose.runtime.Composable
import com.valnebex.app.ui.base.BaseComponentActivity

/** Shows AboutScreen; back finishes the activity. */
class AboutActivity : BaseComponentActivity() {

    @Composable
    override fun ScreenContent() {
        // Calling finish() ends this activity and returns to whatever is beneath it on the back
        // stack.
        AboutScreen(onBackClick = { finish() }, onTranslatorsClick = {})
    }
}
