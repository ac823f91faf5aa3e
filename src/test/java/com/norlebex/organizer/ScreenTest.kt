/*
 * Shared base for the screen tests: a compose rule running MainActivity, a temporary folder for
 * picked files, and helpers that draw photos, click by text and answer pickers. Most helpers end
 * in idle, so a test's next check runs only once idle's condition holds.
 */
package com.norlebex.organizer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.norlebex.organizer.stubs.answerPicker
import com.norlebex.organizer.stubs.settle
import com.norlebex.organizer.ui.AppUiState
import com.norlebex.organizer.ui.MainViewModel
import java.io.File
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** A coloured square on a photo: its corners in pixels. */
class Square(val left: Int, val top: Int, val right: Int, val bottom: Int, val color: Int)

/** A dark photo with the given squares on it. */
fun photo(width: Int, height: Int, vararg squares: Square): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.rgb(20, 20, 24))
    /**
     * Each square gets a new Paint carrying its colour. Squares are drawn in order, so later ones
     * cover earlier ones.
     */
    squares.forEach { canvas.drawRect(it.left.toFloat(), it.top.toFloat(), it.right.toFloat(), it.bottom.toFloat(), Paint().apply { color = it.color }) }
    return bitmap
}

/** Drives MainActivity's screen as a user does; pickers are answered with photos the test writes. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class ScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * This is the same view model instance MainActivity gets from viewModel(), read fresh on each
     * access.
     */
    val state: AppUiState get() = ViewModelProvider(rule.activity)[MainViewModel::class.java].uiState.value

    /**
     * Settled means no scan is running and the status does not end in an ellipsis.
     */
    fun idle() = rule.settle { !state.isScanning && !state.statusMessage.endsWith("...") }

    fun click(text: String) {
        // Presses the first node whose text is exactly the given text.
        rule.onAllNodesWithText(text)[0].performClick()
        idle()
    }

    fun file(name: String, bitmap: Bitmap): File = File(folder.root, name).also { file ->
        file.parentFile!!.mkdirs()
        // Parent directories are made first, so names like sub/b.png work; PNG ignores the quality
        // value.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Clicks [text] and answers the picker it opens with [files]. */
    fun pick(text: String, vararg files: File) {
        click(text)
        answer(*files)
    }

    fun answer(vararg files: File) {
        // check fails the test when answerPicker returns false.
        check(answerPicker(rule.activity, files.toList()))
        idle()
    }

    fun assertShown(text: String) = rule.onAllNodesWithText(text, substring = true)[0].assertExists()

    val red = Color.rgb(220, 40, 40)
    val green = Color.rgb(40, 200, 60)

    /**
     * The default red square is 120 pixels wide at (80, 60); left and size move and resize it.
     */
    fun redPhoto(name: String, left: Int = 80, size: Int = 120) = file(name, photo(400, 300, Square(left, 60, left + size, 60 + size, red)))
    fun greenPhoto(name: String) = file(name, photo(400, 300, Square(200, 100, 300, 200, green)))
}
