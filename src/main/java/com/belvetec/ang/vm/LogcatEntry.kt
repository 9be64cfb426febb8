package com.belvetec.ang.vm

/** One log line with a key that stays unique among duplicate lines (see createLogcatEntries). */
data class LogcatEntry(val key: String, val line: String)
