/*
 * Lets the user pick an image, decodes a QR code from it off the main thread, and then either
 * returns the text to the caller or imports it. The picker's callback hands the chosen URI to
 * handleImage. handleImage reads the file and runs decodeQrCode on the IO dispatcher, then decides
 * on the main thread what to do with the text. decodeQrCode needs only a Bitmap, so it does not
 * depend on where the image came from.
 */
package com.belvetec.ang.ui.mobile

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.R
import com.belvetec.ang.handler.ShareLinks
import com.belvetec.ang.ui.mobile.base.BaseComponentActivity
import com.belvetec.ang.ui.mobile.compose.AppTopBar
import com.belvetec.ang.util.LogUtil
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads a QR code from a picked image. Started for a result, it returns the text as extra
 * "SCAN_RESULT"; started plainly, it imports the text into the group of extra "subscriptionId".
 * The camera is a device this build has none of: the screen says so and offers the image picker.
 */
class ScannerActivity : BaseComponentActivity() {
    /**
     * Registered as a field so it exists before the activity starts, as the Activity Result API
     * requires. A cancelled pick delivers null, and nothing happens.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { handleImage(it) }
    }

    @Composable
    override fun ScreenContent() {
        Scaffold(
            topBar = {
                AppTopBar(
                    title = stringResource(R.string.title_scanner),
                    onBackClick = { finish() },
                    actions = { IconButton(onClick = { pickImage.launch("image/*") }, content = scannerSelectImageIcon) },
                )
            },
        ) { padding ->
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The text explains why there is no live camera view; the button below is the only
                // way forward.
                Text(
                    stringResource(R.string.scanner_no_camera),
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center,
                )
                Button(onClick = { pickImage.launch("image/*") }) { Text(stringResource(R.string.scanner_select_image)) }
            }
        }
    }

    private fun handleImage(uri: Uri) {
        // The work runs in lifecycleScope, so it is cancelled if the activity is destroyed while
        // decoding.
        lifecycleScope.launch {
            val text = withContext(Dispatchers.IO) {
                // Each step can yield null: no stream, a file BitmapFactory cannot decode, or no
                // code found. runCatching logs any exception and turns it into null, so every
                // failure ends at the toast below.
                runCatching { contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }?.let(::decodeQrCode) }
                    .onFailure { LogUtil.e("mg.proxy.client", "Failed to read QR image", it) }
                    .getOrNull()
            }
            if (text.isNullOrBlank()) {
                Toast.makeText(this@ScannerActivity, R.string.scanner_no_code, Toast.LENGTH_SHORT).show()
                return@launch
            }
            // callingActivity is non-null only when the activity was started for a result. That
            // decides between handing back the raw text and importing it here.
            if (callingActivity != null) {
                setResult(RESULT_OK, Intent().putExtra("SCAN_RESULT", text))
                finish()
                return@launch
            }
            val (count, countSub) = withContext(Dispatchers.IO) {
                // The import also runs on IO. When the subscriptionId extra is missing, an empty
                // string is passed.
                ShareLinks.importText(text, intent.getStringExtra("subscriptionId").orEmpty())
            }
            // Either kind of import counts as success, but the toast shows only count; text
            // holding only subscriptions reports 0.
            if (count + countSub > 0) {
                Toast.makeText(this@ScannerActivity, getString(R.string.title_import_config_count, count), Toast.LENGTH_SHORT).show()
                setResult(RESULT_OK)
                finish()
            } else {
                // The activity stays open after a failed import, so the user can pick another
                // image.
                Toast.makeText(this@ScannerActivity, R.string.toast_failure, Toast.LENGTH_SHORT).show()
            }
        }
    }
}

/**
 * Finds a QR code in a bitmap, or null. Photos are scaled down first: zxing needs no more than a
 * thousand pixels a side, and full-size pixels cost memory. The hybrid binarizer suits most
 * images; the global one catches codes it misses on uneven light.
 */
internal fun decodeQrCode(image: Bitmap): String? {
    // The scale caps the longer side at 1024. A 4000×3000 photo gets 0.256 and becomes 1024×768;
    // an image already within 1024 keeps scale 1 and is used as is.
    val scale = minOf(1f, 1024f / maxOf(image.width, image.height))
    val bitmap = if (scale < 1f) {
        Bitmap.createScaledBitmap(image, (image.width * scale).toInt(), (image.height * scale).toInt(), true)
    } else image
    // getPixels fills ARGB ints row by row with a stride of the width, which is the layout
    // RGBLuminanceSource reads.
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
    // Restricting formats to QR and setting TRY_HARDER trades speed for a better chance on a
    // single still image.
    val hints = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.TRY_HARDER to true,
    )
    // The hybrid binarizer is tried first, and the global one only when decode throws. Decode
    // signals "no code" by throwing, runCatching maps that to null, and a fresh reader is built
    // for each attempt.
    return listOf(HybridBinarizer(source), GlobalHistogramBinarizer(source)).firstNotNullOfOrNull { binarizer ->
        runCatching { MultiFormatReader().decode(BinaryBitmap(binarizer), hints).text }.getOrNull()
    }
}
