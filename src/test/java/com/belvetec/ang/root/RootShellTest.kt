package com.belvetec.ang.root

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class RootShellTest {

    @Test
    fun runnerReturnsCodeAndOutputAndKillsAtTimeout() {
        val done = RootProcessRunner.run(listOf("sh", "-c", "echo out; echo err >&2; exit 4"), 5_000)
        assertEquals(4, done.code)
        assertEquals("out\nerr\n", done.output)
        val started = System.currentTimeMillis()
        val slow = RootProcessRunner.run(listOf("sh", "-c", "echo begin; exec sleep 30"), 300)
        assertTrue(slow.timedOut)
        assertEquals(-1, slow.code)
        assertTrue(System.currentTimeMillis() - started < 5_000)
    }

    @Test
    fun runScriptRunsThroughSuAndReportsFailure() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val ok = RootShell.runScript(context, "ok.sh", "echo hello")
        assertTrue(ok.success)
        assertEquals("hello", ok.output.trim())
        val failed = RootShell.runScript(context, "fail.sh", "exit 3")
        assertFalse(failed.success)
        assertEquals(3, failed.code)
    }
}
