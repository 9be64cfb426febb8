/*
 * Gathers small stateless helpers: lenient base64 decoding and encoding of UTF-8 text, launching a
 * view intent, clipboard access, random ids and URL checking. Every helper that touches Android
 * services catches its own exceptions, logging them and returning an empty result, so callers
 * never see a failure.
 */
package com.belvetec.ang.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import java.net.URI
import java.util.UUID

object Utils {
    /**
     * Decodes base64 text, standard or URL-safe, with or without padding and line breaks.
     * Returns "" when the text is not base64 or does not decode to UTF-8 text.
     */
    fun decode(text: String?): String {
        val compact = text?.filterNot { it.isWhitespace() }.orEmpty()
        if (compact.isEmpty()) return ""
        // URL-safe characters are mapped back to standard ones, and padding is stripped so it can
        // be recomputed below.
        val normal = compact.replace('-', '+').replace('_', '/').trimEnd('=')
        // A leftover of one character cannot encode a whole byte, so such lengths are not base64
        // at all.
        if (normal.length % 4 == 1) return ""
        // Pads up to a multiple of 4: 6 characters get (4 - 2) % 4 = 2 signs, while 8 get (4 - 0)
        // % 4 = 0.
        val padded = normal + "=".repeat((4 - normal.length % 4) % 4)
        return try {
            val bytes = Base64.decode(padded, Base64.DEFAULT)
            // A fresh decoder reports malformed bytes by throwing, unlike String(bytes), which
            // would substitute replacement characters; the catch then yields "".
            val decoder = Charsets.UTF_8.newDecoder()
            decoder.decode(java.nio.ByteBuffer.wrap(bytes)).toString()
        } catch (e: Exception) {
            ""
        }
    }

    /** Standard base64 of the UTF-8 text, on one line. */
    fun encode(text: String): String =
        Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    /** URL-safe base64 without padding, for links whose user part must stay unescaped. */
    fun encodeUrlSafe(text: String): String =
        Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE)

    fun openUri(context: Context, uriString: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uriString))
            // Callers may hold an application context, which needs a new task to start anything.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            LogUtil.e("mg.proxy.client", "Failed to open uri: $uriString", e)
        }
    }

    /** A new random id without dashes, used as a storage key. */
    fun getUuid(): String = UUID.randomUUID().toString().replace("-", "")

    fun setClipboard(context: Context, content: String) {
        try {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // A null label is allowed; the new clip replaces whatever the clipboard held.
            cm.setPrimaryClip(ClipData.newPlainText(null, content))
        } catch (e: Exception) {
            LogUtil.e("mg.proxy.client", "Failed to set clipboard", e)
        }
    }

    /** The clipboard's first item as text, or "" when it is empty or unreadable. */
    fun getClipboard(context: Context): String {
        return try {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString().orEmpty()
        } catch (e: Exception) {
            LogUtil.e("mg.proxy.client", "Failed to get clipboard", e)
            ""
        }
    }

    /** True for an absolute http(s) URL with a host. */
    fun isValidUrl(value: String?): Boolean {
        val text = value?.trim().orEmpty()
        if (text.isEmpty()) return false
        // URI throws on bad syntax, which counts as invalid; relative text has no scheme and fails
        // on the next line.
        val uri = runCatching { URI(text) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase() ?: return false
        // An opaque form such as http:foo has a scheme but no host, so it is rejected.
        return (scheme == "http" || scheme == "https") && !uri.host.isNullOrEmpty()
    }
}
