package com.belvetec.ang.start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import com.belvetec.ang.handler.ShareLinks
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The host's part of starting a screen here: import the share links or subscription URLs given in
 * -Dstart.links (optional, through the app's own import), launch the activity, let it settle, print
 * what its screen shows (texts, editable texts and content descriptions, in layout order, the focused one after "[focused]") and write
 * a PNG of it under target/screenshots/.
 */
internal fun startScreen(rule: ComposeTestRule, activity: Class<out Activity>, name: String) {
    System.getProperty("start.links")?.takeIf { it.isNotBlank() }?.let {
        println("Imported (profiles, subscriptions): ${ShareLinks.importText(it.replace(' ', '\n'), "")}")
    }
    lateinit var root: View
    ActivityScenario.launch(activity).onActivity { root = it.window.decorView }
    showScreen(rule, root, name)
}

private fun showScreen(rule: ComposeTestRule, root: View, name: String) {
    // Let start-up work (store reads, flows, first frames) run on the main looper.
    repeat(10) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        rule.waitForIdle()
    }
    val lines = mutableListOf<String>()
    root.composeRoots().forEach { it.semanticsOwner.unmergedRootSemanticsNode.collectTexts(lines) }
    println("---- $name: texts on screen ----")
    lines.forEach(::println)
    println("---- end of $name ----")

    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    val file = File("target/screenshots/$name.png").absoluteFile
    file.parentFile.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("Screenshot: $file (${bitmap.width}x${bitmap.height})")
}

private fun View.composeRoots(): List<RootForTest> = when (this) {
    is RootForTest -> listOf(this)
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).composeRoots() }
    else -> emptyList()
}

private fun SemanticsNode.collectTexts(out: MutableList<String>) {
    if (config.getOrNull(SemanticsProperties.Focused) == true) out += "[focused]"
    config.getOrNull(SemanticsProperties.Text)?.forEach { if (it.text.isNotBlank()) out += it.text }
    config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotBlank()) out += "[input] ${it.text}" }
    config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[icon] $it" }
    children.forEach { it.collectTexts(out) }
}
