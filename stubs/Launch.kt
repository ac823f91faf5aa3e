// The start command's launcher (not a test of the suite): runs MainActivity under Robolectric, the
// app's host here, as the README says. It waits for the engine, clicks each text given in -Dclicks
// (separated by ';'), answering a picker that a click opens with the images in -Dphotos (a folder;
// the folder picker gets its tree through FolderDocumentsProvider), then prints the text that the
// screen shows and saves a picture of it as target/screen.png.
package com.norlebex.organizer.stubs

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.norlebex.organizer.MainActivity
import com.norlebex.organizer.ui.MainViewModel
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [NoForceRedraw::class], instrumentedPackages = ["androidx.compose.ui.test.android"])
class Launch {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val photos = System.getProperty("photos")?.let { File(it) }
        // Lists every file in the photos folder and its subfolders, sorted by path, whatever its
        // type; without -Dphotos the list is empty and folder is null.
        val images = photos?.walk()?.filter { it.isFile }?.sorted()?.toList().orEmpty()
        val folder = photos?.let { FolderDocumentsProvider.register(it) }
        val state = ViewModelProvider(rule.activity)[MainViewModel::class.java].uiState
        val idle = { !state.value.isScanning && !state.value.statusMessage.endsWith("...") }
        rule.settle(idle)
        System.getProperty("clicks").orEmpty().split(';').filter { it.isNotBlank() }.forEach { text ->
            rule.onAllNodesWithText(text.trim(), substring = true)[0].performClick()
            rule.waitForIdle()
            answerPicker(rule.activity, images, folder)
            Thread.sleep(500)
            rule.settle(idle)
        }
        val shown = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text) or
            SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText)
        val texts = rule.onAllNodes(shown, useUnmergedTree = true).fetchSemanticsNodes().flatMap { node ->
            listOfNotNull(node.config.getOrElseNullable(SemanticsProperties.EditableText) { null }?.text) +
                node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text }
        }
        println(texts.joinToString("\n"))
        File("target/screen.png").outputStream().use {
            rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("Screen saved as target/screen.png")
    }
}

/** Lets the screen and the app's background work run until [done] holds, a minute at most. */
fun AndroidComposeTestRule<*, *>.settle(done: () -> Boolean) {
    // 1200 rounds of 50 ms sleeps make the minute; the time spent in waitForIdle comes on top of
    // it.
    repeat(1200) {
        waitForIdle()
        if (done()) return
        Thread.sleep(50)
    }
    error("The app did not settle")
}
