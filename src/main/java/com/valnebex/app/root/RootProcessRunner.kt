/*
 * Runs an external command with stderr merged into stdout, polling its output until it exits or a
 * deadline passes, and returns the exit code with at most outputLimit bytes of text. Reading goes
 * through available(), so the loop never blocks on the stream, and the process is destroyed when
 * no exit code was seen.
 */
package com.valnebex.app.root

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

object RootProcessRunner {
    data class Outcome(val code: Int, val output: String)

    @Throws(IOException::class, InterruptedException::class)
    fun run(command: List<String>, timeoutMillis: Long, outputLimit: Int = 64 * 1024): Outcome {
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
        var code = -1

        try {
            while (System.nanoTime() < deadline) {
                val available = process.inputStream.available()
                if (available > 0) {
                    // Reads only what is ready, capped at the 4096-byte buffer. Bytes beyond
                    // outputLimit are still read but dropped, so the pipe keeps draining.
                    val read = process.inputStream.read(buffer, 0, minOf(buffer.size, available))
                    val remaining = outputLimit - output.size()
                    if (read > 0 && remaining > 0) {
                        output.write(buffer, 0, minOf(read, remaining))
                    }
                }

                try {
                    code = process.exitValue()
                    // Exiting alone does not end the loop; leftover buffered output is drained on
                    // later passes before breaking.
                    if (process.inputStream.available() == 0) break
                } catch (e: IllegalThreadStateException) {
                    // Process still running; wait briefly when there is nothing to read.
                    if (available == 0) Thread.sleep(10)
                }
            }
        } finally {
            if (code == -1) process.destroy()
            process.inputStream.close()
            process.outputStream.close()
            process.errorStream.close()
        }

        return Outcome(code, output.toString("UTF-8"))
    }
}
