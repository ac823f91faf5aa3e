/*
 * Pins down cosineSimilarity's rules. Parallel vectors give 1 and opposite ones give -1, within
 * 1e-6. Vectors of different lengths, or a zero vector, give exactly 0 rather than an error.
 */
package com.norlebex.organizer

import com.norlebex.organizer.ml.InsightFaceEngine.Companion.cosineSimilarity
import org.junit.Assert.assertEquals
import org.junit.Test

class CosineSimilarityTest {
    @Test
    fun cosineSimilarityRules() {
        assertEquals(1f, cosineSimilarity(floatArrayOf(1f, 2f, 3f), floatArrayOf(2f, 4f, 6f)), 1e-6f)
        assertEquals(-1f, cosineSimilarity(floatArrayOf(1f, 2f, 3f), floatArrayOf(-1f, -2f, -3f)), 1e-6f)
        assertEquals(0f, cosineSimilarity(floatArrayOf(1f, 2f), floatArrayOf(1f, 2f, 3f)), 0f)
        assertEquals(0f, cosineSimilarity(floatArrayOf(0f, 0f), floatArrayOf(1f, 2f)), 0f)
    }
}
