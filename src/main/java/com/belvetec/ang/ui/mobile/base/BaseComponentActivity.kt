/*
 * Sets the Compose content of every screen in onCreate: the app theme wrapped around a full-size
 * Box. The box holds the subclass's ScreenContent with the notification bridge drawn over it.
 * Subclasses override only ScreenContent.
 */
package com.belvetec.ang.ui.mobile.base

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.belvetec.ang.ui.mobile.compose.AppNotificationBridge
import com.belvetec.ang.ui.mobile.compose.AppTheme

/**
 * Base of the Compose screens: applies the app theme and shows [ScreenContent] with the in-app
 * notices over it, so every screen shows what its view models post. The content is
 * set in onCreate but composed only once the window attaches, so subclasses may still fill the
 * fields it reads after calling super.onCreate.
 */
open class BaseComponentActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setContent is called once here, so a subclass that overrides onCreate must call super to
        // get any UI at all.
        setContent {
            AppTheme {
                Box(Modifier.fillMaxSize()) {
                    ScreenContent()
                    // Declared after ScreenContent in the Box, so notices are drawn on top of the
                    // screen.
                    AppNotificationBridge()
                }
            }
        }
    }

    /**
     * Empty by default, so a subclass that does not override it shows only the notices.
     */
    @Composable
    open fun ScreenContent() {
    }
}
