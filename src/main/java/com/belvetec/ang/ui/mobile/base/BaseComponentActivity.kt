package com.belvetec.ang.ui.mobile.base

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import com.belvetec.ang.ui.mobile.compose.AppTheme

/**
 * Base of the Compose screens: applies the app theme and shows [ScreenContent]. The content is
 * set in onCreate but composed only once the window attaches, so subclasses may still fill the
 * fields it reads after calling super.onCreate.
 */
open class BaseComponentActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AppTheme {
                ScreenContent()
            }
        }
    }

    @Composable
    open fun ScreenContent() {
    }
}
