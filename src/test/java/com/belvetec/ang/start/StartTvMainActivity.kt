package com.belvetec.ang.start

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.platform.app.InstrumentationRegistry
import com.belvetec.ang.ui.tv.main.TvMainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Starts the TV UI: `mvn -o -q test -Dtest=StartTvMainActivity` (screenshot in target/screenshots/). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class StartTvMainActivity {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        // A TV has no touch screen: its window starts out of touch mode, so focus shows.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        startScreen(rule, TvMainActivity::class.java, "tv")
    }
}
