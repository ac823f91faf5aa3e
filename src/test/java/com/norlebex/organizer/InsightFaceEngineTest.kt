/*
 * Runs the real engine on drawn bitmaps under Robolectric's native graphics. It checks that
 * detected boxes come back in the photo's own pixels and that overlapping detections collapse to
 * one.
 */
package com.norlebex.organizer

import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.norlebex.organizer.ml.InsightFaceEngine
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InsightFaceEngineTest {
    @Test
    fun processImageMapsBoxesBackAndSuppressesOverlaps() = runBlocking {
        val engine = InsightFaceEngine.getInstance(ApplicationProvider.getApplicationContext())
        // A wide photo is letterboxed at scale 0.5; many anchors fire on the square, NMS keeps one.
        val wide = engine.processImage(photo(1280, 640, Square(800, 200, 1000, 400, Color.rgb(40, 90, 230))), 0.45f)
        assertEquals(1, wide.size)
        val box = wide[0].box
        // Each edge may be off by up to 16 pixels.
        listOf(box.left to 800f, box.top to 200f, box.right to 1000f, box.bottom to 400f).forEach { (got, want) ->
            assertEquals(want, got, 16f)
        }
        // Each face carries a 512-value embedding.
        assertEquals(512, wide[0].embedding.size)

        // Two separate squares on one photo give two faces.
        val two = engine.processImage(photo(400, 300, Square(20, 20, 120, 120, Color.RED), Square(250, 150, 350, 250, Color.GREEN)), 0.45f)
        assertEquals(2, two.size)
        // Different squares give clearly different embeddings, with cosine below 0.5.
        assertTrue(InsightFaceEngine.cosineSimilarity(two[0].embedding, two[1].embedding) < 0.5f)
    }
}
