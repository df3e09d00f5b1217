/*
 * Runs real shell commands through RootProcessRunner and RootShell to check the timeout, the
 * output cap and how exit codes are reported.
 */
package com.valnebex.app.root

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RootShellTest {

    @Test
    fun runnerKillsOnTimeoutAndCapsOutput() {
        val started = System.nanoTime()
        // The command would sleep 5 s but the limit is 300 ms, so it is killed, the code is -1 and
        // the call returns well under 3 s.
        val slow = RootProcessRunner.run(listOf("sh", "-c", "echo start; sleep 5"), 300)
        assertEquals(-1, slow.code)
        assertTrue((System.nanoTime() - started) / 1_000_000 < 3000)

        // The command writes 10,000 'a' bytes, only the first 100 are kept, and exit code 3 still
        // comes through.
        val big = RootProcessRunner.run(listOf("sh", "-c", "head -c 10000 /dev/zero | tr '\\0' a; exit 3"), 5000, outputLimit = 100)
        assertEquals(3, big.code)
        assertEquals("a".repeat(100), big.output)
    }

    @Test
    fun runScriptRunsThroughSuWithAQuotedPath() {
        // The apostrophe in the file name has to be quoted, and "uid=0" shows the script ran as
        // root.
        val result = RootShell.runScript(RuntimeEnvironment.getApplication(), "it's.sh", "echo \"uid=\$(id -u)\"; exit 0")
        assertTrue(result.success)
        assertEquals("uid=0", result.output.trim())
        assertEquals(4, RootShell.runScript(RuntimeEnvironment.getApplication(), "fail.sh", "exit 4").code)
    }
}
