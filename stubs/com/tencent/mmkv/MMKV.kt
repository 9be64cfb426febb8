/*
 * Stand-in for MMKV (com.tencent:mmkv). MMKV's native store is built for Android devices and cannot load
 * in the JVM that builds and tests this app, so this class keeps the members that MmkvManager calls on
 * Android's SharedPreferences (one preferences file per store id). Values are kept as strings, which is
 * all MmkvManager writes.
 */
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val id: String) {
    // Looked up on each call from the context last passed to initialize(), so a store opened once
    // (MmkvManager keeps them in lazy vals) follows a new application, as each Robolectric test has.
    private val prefs: SharedPreferences
        get() = checkNotNull(appContext) { "MMKV.initialize(context) was not called" }
            .getSharedPreferences("mmkv_$id", Context.MODE_PRIVATE)

    fun encode(key: String, value: String?): Boolean {
        prefs.edit().putString(key, value).commit()
        // True even when commit() fails, unlike MMKV, which reports whether the write succeeded.
        return true
    }

    fun decodeString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    fun removeValueForKey(key: String) {
        prefs.edit().remove(key).commit()
    }

    fun allKeys(): Array<String>? = prefs.all.keys.toTypedArray()

    fun clearAll() {
        prefs.edit().clear().commit()
    }

    companion object {
        const val MULTI_PROCESS_MODE = 2

        private var appContext: Context? = null

        /** Returns the store's root folder, as MMKV does. */
        @JvmStatic
        fun initialize(context: Context): String {
            appContext = context.applicationContext ?: context
            return appContext!!.filesDir.absolutePath + "/mmkv"
        }

        @JvmStatic
        fun mmkvWithID(mmapID: String, mode: Int): MMKV = MMKV(mmapID)
    }
}
