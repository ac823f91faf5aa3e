/*
 * Plain value types that the screen and its view model pass around: the mode and engine choices,
 * enrolled people with the embeddings of their reference photos, and photos carrying the faces and
 * match results of a scan. Every property is a val, so updating one means making a copy.
 */
package com.norlebex.organizer.data

import android.graphics.PointF
import android.net.Uri

enum class AppMode { SINGLE, GROUP }

enum class EngineType { INSIGHTFACE, STANDARD }

/**
 * In a data class, a FloatArray property is compared by reference, not by its values.
 */
data class ReferencePhoto(val id: String, val uri: Uri, val embedding: FloatArray)

data class EnrolledPerson(
    val id: String,
    val name: String,
    val color: Long,
    val references: List<ReferencePhoto> = emptyList()
)

data class FaceBoundingBox(val left: Float, val top: Float, val right: Float, val bottom: Float, val score: Float) {
    val width: Float get() = right - left
    val height: Float get() = bottom - top
}

data class DetectedFace(val box: FaceBoundingBox, val landmarks: List<PointF>, val embedding: FloatArray)

data class PhotoItem(
    val id: String,
    val uri: Uri,
    val name: String,
    val detectedFaces: List<DetectedFace> = emptyList(),
    val matchedPersonIds: List<String> = emptyList(),
    val matchScores: Map<String, Float> = emptyMap(),
    val bestSimilarity: Float = 0f,
    val isProcessed: Boolean = false
) {
    // Some person matched.
    val isMatched: Boolean get() = matchedPersonIds.isNotEmpty()
    // More than one face was detected.
    val isGroupPhoto: Boolean get() = detectedFaces.size > 1
    // No person matched; the organized export takes only processed photos into this folder.
    val isUnmatched: Boolean get() = matchedPersonIds.isEmpty()
}
