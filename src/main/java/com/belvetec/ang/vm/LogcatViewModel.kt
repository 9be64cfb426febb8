package com.belvetec.ang.vm

import android.app.Application
import android.os.Process
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.util.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

// Each line's key is prefixed with its occurrence count, counted from the newest line, so duplicate lines still get unique keys.
fun createLogcatEntries(logs: List<String>): List<LogcatEntry> {
    val seen = HashMap<String, Int>()
    return logs.asReversed().map { line ->
        val index = seen.getOrDefault(line, 0)
        seen[line] = index + 1
        // For ["a","b","a"] this yields keys "1:a", "0:b", "0:a".
        LogcatEntry("$index:$line", line)
    }.asReversed()
}

/** The app's own log lines, read from logcat. */
class LogcatViewModel(application: Application) : BaseViewModel(application) {
    private val _entries = MutableStateFlow<List<LogcatEntry>>(emptyList())
    val entries: StateFlow<List<LogcatEntry>> = _entries.asStateFlow()
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    fun load() {
        _loading.value = true
        viewModelScope.launch(Dispatchers.IO) {
            // Only this process's lines: other apps' logs are not ours to show or share.
            val lines = logcat("-d", "-v", "time", "--pid=${Process.myPid()}")
            // logcat's own buffer headers are no log lines.
            _entries.value = createLogcatEntries(lines.filterNot { it.startsWith("--------- beginning of") })
            _loading.value = false
        }
    }

    fun clear() {
        viewModelScope.launch(Dispatchers.IO) {
            logcat("-c")
            _entries.value = emptyList()
        }
    }

    private fun logcat(vararg args: String): List<String> = runCatching {
        val process = ProcessBuilder(listOf(command) + args).redirectErrorStream(true).start()
        process.inputStream.bufferedReader().use { it.readLines() }.also { process.waitFor() }
    }.getOrElse {
        LogUtil.e("mg.proxy.client", "Failed to run logcat", it)
        emptyList()
    }

    companion object {
        // The logcat binary; tests point it at a script that stands in for the device's one.
        internal var command = "logcat"
    }
}
