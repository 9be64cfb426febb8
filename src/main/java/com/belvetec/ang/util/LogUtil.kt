/*
 * Forwards warnings and errors to android.util.Log, with an optional throwable whose stack trace
 * is appended.
 */
package com.belvetec.ang.util

import android.util.Log

object LogUtil {
    fun w(tag: String, msg: String, t: Throwable? = null) {
        Log.w(tag, msg, t)
    }

    fun e(tag: String, msg: String, t: Throwable? = null) {
        Log.e(tag, msg, t)
    }
}
