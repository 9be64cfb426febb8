package com.belvetec.ang.start

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import com.belvetec.ang.ui.mobile.main.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Starts the phone UI: `mvn -o -q test -Dtest=StartMainActivity` (screenshot in target/screenshots/). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
class StartMainActivity {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() = startScreen(rule, MainActivity::class.java, "main")
}
