// Stand-in for androidx.tv:tv-material, which the registry here does not serve. It holds only what
// TvMainScreen uses: DrawerState, DrawerValue, rememberDrawerState and a modal drawer that lays its
// sheet over the content while open. Focus moves and closing are left to the caller.
package androidx.tv.material3

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

enum class DrawerValue { Closed, Open }

class DrawerState(initialValue: DrawerValue = DrawerValue.Closed) {
    var currentValue by mutableStateOf(initialValue)
        private set

    fun setValue(drawerValue: DrawerValue) {
        currentValue = drawerValue
    }

    companion object {
        val Saver = Saver<DrawerState, DrawerValue>(save = { it.currentValue }, restore = { DrawerState(it) })
    }
}

@Composable
fun rememberDrawerState(initialValue: DrawerValue): DrawerState =
    rememberSaveable(saver = DrawerState.Saver) { DrawerState(initialValue) }

@Composable
fun ModalNavigationDrawer(
    drawerContent: @Composable (DrawerValue) -> Unit,
    modifier: Modifier = Modifier,
    drawerState: DrawerState = rememberDrawerState(DrawerValue.Closed),
    scrimColor: Color = Color.Black.copy(alpha = 0.5f),
    content: @Composable () -> Unit,
) {
    Box(modifier.fillMaxSize()) {
        content()
        // Closed drawers are not composed at all, so their items cannot take focus.
        if (drawerState.currentValue == DrawerValue.Open) {
            Box(Modifier.fillMaxSize().background(scrimColor))
            // The library's drawer sets drawerState to Open or Closed as focus enters or leaves
            // its sheet, but this one never writes drawerState, so the value changes only when the
            // caller sets it.
            Box(Modifier.fillMaxHeight()) { drawerContent(drawerState.currentValue) }
        }
    }
}
