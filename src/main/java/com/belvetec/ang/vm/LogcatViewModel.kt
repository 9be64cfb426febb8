package com.belvetec.ang.vm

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
