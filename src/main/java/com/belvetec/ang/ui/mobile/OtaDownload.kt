/*
 * Runs one download for the update screen and reports progress, error text and the resulting file
 * through state objects passed in by the caller.
 */
package com.belvetec.ang.ui.mobile

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.belvetec.ang.handler.ProxyMgOta
import java.io.File
import java.util.concurrent.CancellationException

// Downloads the release, reporting progress, and keeps the resulting APK.
internal suspend fun runDownload(
    context: Context, found: ProxyMgOta.Release, downloading: MutableState<Boolean>,
    progress: MutableFloatState, error: MutableState<String>, verifiedApk: MutableState<File?>
) {
    // Old progress, error and file are cleared first, so a failed or cancelled attempt leaves no
    // earlier APK installable.
    downloading.value = true; progress.floatValue = 0f; error.value = ""; verifiedApk.value = null
    try {
        // Cancellation is rethrown instead of shown as an error; in every case finally clears
        // downloading.
        verifiedApk.value = ProxyMgOta.download(context, found) { progress.floatValue = it }
    } catch (e: CancellationException) { throw e }
    catch (e: Exception) { error.value = e.message ?: "Download fehlgeschlagen" }
    finally { downloading.value = false }
}
