package com.belvetec.ang.root

import android.content.Context
import com.belvetec.ang.util.LogUtil
import java.io.File

/**
 * Thin wrapper over `su -c`.
 */
object RootShell {

    data class Result(val code: Int, val output: String) {
        val success: Boolean get() = code == 0
    }

    /** Runs a shell command under root and returns its exit code and output. */
    private fun exec(command: String, timeoutSeconds: Long = 30): Result {
        return try {
            // Seconds to milliseconds: the 30-second default gives 30_000.
            val outcome = RootProcessRunner.run(listOf("su", "-c", command), timeoutSeconds * 1_000L)
            Result(code = outcome.code, output = outcome.output)
                .also { result ->
                    if (!result.success) {
                        LogUtil.w("mg.proxy.client", "RootShell: root command exited ${result.code}: ${result.output.trim()}")
                    }
                }
        } catch (e: Exception) {
            // Restore the interrupt flag so callers can still see the interruption.
            if (e is InterruptedException) Thread.currentThread().interrupt()
            LogUtil.e("mg.proxy.client", "RootShell: root command failed", e)
            // Code -1 keeps success false; output carries the exception class name.
            Result(code = -1, output = e.javaClass.simpleName)
        }
    }

    /**
     * Writes [script] to an owner-only file under the app's `sys_cache`
     * directory and runs it with `sh` under root.
     *
     * Scripts run under `timeout -s TERM -k 2 25`: SIGTERM after 25 seconds,
     * then SIGKILL 2 seconds later, so the script ends before the exec timeout.
     */
    fun runScript(context: Context, name: String, script: String): Result {
        val file = File(File(context.filesDir, "sys_cache").apply { mkdirs() }, name)
        file.writeText(script)
        // Restrict the script to owner-only read and write access.
        file.setReadable(false, false)
        file.setReadable(true, true)
        file.setWritable(false, false)
        file.setWritable(true, true)
        // Each ' becomes '\'' so the path stays one single-quoted sh argument.
        val path = file.absolutePath.replace("'", "'\\''")
        return exec("timeout -s TERM -k 2 25 sh '$path'")
    }
}
