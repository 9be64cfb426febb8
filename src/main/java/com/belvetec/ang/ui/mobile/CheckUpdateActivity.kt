package com.belvetec.ang.ui.mobile

import androidx.compose.runtime.Composable
import com.belvetec.ang.ui.mobile.base.BaseComponentActivity

/**
 * Host activity for the OTA screen.
 */
class CheckUpdateActivity : BaseComponentActivity() {

    @Composable
    override fun ScreenContent() {
        // Back only closes this activity; the OTA screen gets no other way to leave.
        OtaScreen(onBack = { finish() })
    }
}
