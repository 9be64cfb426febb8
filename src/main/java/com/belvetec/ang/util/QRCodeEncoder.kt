/*
 * Renders text as a QR code bitmap by encoding it with ZXing into a BitMatrix and copying each
 * module into an ARGB pixel array.
 */
package com.belvetec.ang.util

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

object QRCodeEncoder {
    /** A [size] x [size] black-on-white QR code of [text], or null when it cannot be encoded. */
    fun encode(text: String, size: Int = 800): Bitmap? {
        // Empty text, or text too long for a QR code, throws inside this block and gives null.
        return try {
            // UTF-8 lets non-ASCII text encode; a margin of 1 keeps a one-module quiet zone
            // instead of ZXing's wider default.
            val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 1)
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
            // The matrix's own dimensions are used so the pixel array always matches what the
            // writer produced.
            val width = matrix.width
            val height = matrix.height
            val pixels = IntArray(width * height)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    // BitMatrix is indexed column first while pixels are row-major, so x=3, y=2 in
                    // an 800-wide matrix lands at 2*800+3 = 1603.
                    pixels[y * width + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
                }
            }
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        } catch (e: Exception) {
            LogUtil.e("mg.proxy.client", "Failed to encode QR code", e)
            null
        }
    }
}
