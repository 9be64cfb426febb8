/*
 * Runs an external command with a time limit and returns its exit code and combined output,
 * killing the process if it overruns.
 */
package com.belvetec.ang.root

import java.util.concurrent.TimeUnit

/** Runs a command as a real process and collects its merged output. */
object RootProcessRunner {

    /**
     * code is the exit value, or -1 with timedOut set when the process was killed at the time
     * limit.
     */
    data class Outcome(val code: Int, val output: String, val timedOut: Boolean = false)

    /**
     * Starts [command], waits up to [timeoutMillis] and returns its exit code and output
     * (stdout and stderr together). A process still running at the timeout is killed and
     * reported with code -1. Throws when the command cannot be started.
     */
    fun run(command: List<String>, timeoutMillis: Long): Outcome {
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        /**
         * Closing stdin at once gives a command that reads input an end-of-file instead of a wait
         * that never ends.
         */
        process.outputStream.close()
        val output = StringBuilder()
        // Read on a side thread so a chatty process cannot block on a full pipe while we wait.
        val reader = Thread {
            runCatching {
                process.inputStream.bufferedReader().use { r -> r.forEachLine { synchronized(output) { output.appendLine(it) } } }
            }
        }.apply { isDaemon = true; start() }
        return try {
            val finished = process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)
            if (!finished) {
                process.destroyForcibly()
                // After a forced kill, a short wait lets the process exit so its pipe closes and
                // the reader thread can finish.
                process.waitFor(1, TimeUnit.SECONDS)
            }
            // The reader gets at most one more second, so output still unread at that point is not
            // included in the result.
            reader.join(1_000)
            val text = synchronized(output) { output.toString() }
            if (finished) Outcome(process.exitValue(), text) else Outcome(-1, text, timedOut = true)
        } finally {
            // An interrupted wait must not leave the process behind.
            if (process.isAlive) process.destroyForcibly()
        }
    }
}
