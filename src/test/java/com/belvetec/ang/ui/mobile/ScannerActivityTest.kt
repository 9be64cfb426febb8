package com.belvetec.ang.ui.mobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.QRCodeEncoder
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScannerActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun pickedQrImageIsDecodedAndImported() {
        val link = "trojan://secret@qr.example:443?security=tls#From%20QR"
        val file = File(context.cacheDir, "qr.png")
        file.outputStream().use { QRCodeEncoder.encode(link, 400)!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
        ActivityScenario.launch(ScannerActivity::class.java).use { scenario ->
            compose.onNodeWithText(context.getString(R.string.scanner_no_camera)).assertExists()
            compose.onNodeWithText(context.getString(R.string.scanner_select_image)).performClick()
            scenario.onActivity {
                val picker = shadowOf(it).nextStartedActivityForResult
                assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
                shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            }
            // Decoding runs on a background thread; its result comes back through the main looper.
            for (i in 0 until 300) {
                if (MmkvManager.decodeAllServerList().isNotEmpty()) break
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        val profile = MmkvManager.decodeServerConfig(MmkvManager.decodeAllServerList().single())!!
        assertEquals("From QR" to "qr.example", profile.remarks to profile.address)
    }
}
