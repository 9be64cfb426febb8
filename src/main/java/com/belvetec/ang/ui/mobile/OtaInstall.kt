/*
 * Runs the install step for a downloaded APK, marking it through the verifying flag and reporting
 * failures as error text.
 */
package com.belvetec.ang.ui.mobile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.belvetec.ang.handler.ProxyMgOta
import java.io.File
import java.util.concurrent.CancellationException

// Prepares and starts installation of the APK; on failure the APK is dropped.
internal suspend fun prepareAndInstall(
    context: Context, apk: File, verifying: MutableState<Boolean>,
    error: MutableState<String>, verifiedApk: MutableState<File?>
) {
    verifying.value = true; error.value = ""
    try {
        // prepareInstall runs before install; if either throws, the file reference is dropped, so
        // the user must download again before retrying.
        ProxyMgOta.prepareInstall(context, apk)
        ProxyMgOta.install(context, apk)
    } catch (e: CancellationException) { throw e }
    catch (e: Exception) { error.value = e.message ?: "Installation fehlgeschlagen"; verifiedApk.value = null }
    finally { verifying.value = false }
}
