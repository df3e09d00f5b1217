/*
 * Runs root commands by passing a shell string to su -c through RootProcessRunner, and turns
 * failures into a Result instead of throwing. runScript stores a script under filesDir, limits its
 * permissions to the owner, and runs it with sh wrapped in timeout.
 */
package com.valnebex.app.root

import android.content.Context
import com.valnebex.app.util.LogUtil
import java.io.File

/**
 * Thin helper for executing a single shell string under `su -c`.
 */
object RootShell {

    data class Result(val code: Int, val output: String) {
        val success: Boolean get() = code == 0
    }

    /**
     * Writes [script] to an app-private cache file and executes it through
     * `su`.
     */
    fun runScript(context: Context, name: String, script: String): Result {
        val directory = File(context.filesDir, "sys_cache").apply { mkdirs() }
        val file = File(directory, name)
        file.writeText(script)
        file.setReadable(false, false)
        file.setReadable(true, true)
        file.setWritable(false, false)
        file.setWritable(true, true)
        // Each single quote becomes '\'' so the path stays one single-quoted shell word; for
        // example, a'b becomes 'a'\''b'.
        val quotedPath = file.absolutePath.replace("'", "'\\''")
        // timeout sends TERM after 25 s and KILL 2 s later, both inside the 30 s runner deadline.
        return exec("timeout -s TERM -k 2 25 sh '$quotedPath'")
    }

    private fun exec(command: String, timeoutSeconds: Long = 30L): Result {
        return try {
            val outcome = RootProcessRunner.run(listOf("su", "-c", command), timeoutSeconds * 1000L)
            Result(outcome.code, outcome.output)
                .also { if (!it.success) LogUtil.w("com.valnebex.app", "RootShell: root command exited ${it.code}: ${it.output.trim()}") }
        } catch (e: Exception) {
            if (e is InterruptedException) Thread.currentThread().interrupt()
            LogUtil.e("com.valnebex.app", "RootShell: root command failed", e)
            Result(-1, e.javaClass.simpleName)
        }
    }
}
