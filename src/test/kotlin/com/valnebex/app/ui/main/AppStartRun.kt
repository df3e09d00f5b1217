package com.valnebex.app.ui.main

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import backend.PasarguardBackend
import com.valnebex.app.pasarguard.PasarguardManager
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Run by name only (surefire's includes skip it): the app against the backend stand-in; writes main.png, prints the screen's text. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStartRun {
    /**
     * The backend starts and the base URL is set while fields initialize, before the rule launches
     * MainActivity.
     */
    private val backend = PasarguardBackend().start().also { PasarguardManager.baseUrl = it.baseUrl }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() = backend.stop()

    /**
     * Walks the semantics tree depth first, collecting each node's text and content description,
     * then its children's.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() + node.children.flatMap(::texts)

    @Test
    fun start() {
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        // Sized to the decor view's measured pixels; NATIVE graphics mode makes draw produce real
        // pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshots/main.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Prints the absolute path so the image is easy to find in the test output.
        println("SCREENSHOT ${file.absolutePath}")
        // The unmerged tree keeps each child's own text; distinct drops repeats.
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).distinct().forEach(::println)
    }
}
