/*
 * An immutable snapshot of everything the organizer screen shows, from the engine choice and its
 * loading state to the enrolled people, photos, scan progress and messages, with defaults for an
 * idle start.
 */
package com.norlebex.organizer.ui

import com.norlebex.organizer.data.AppMode
import com.norlebex.organizer.data.EngineType
import com.norlebex.organizer.data.EnrolledPerson
import com.norlebex.organizer.data.PhotoItem

/**
 * Because this is a data class, changes are made with copy(), which yields a new instance and
 * keeps unchanged fields.
 */
data class AppUiState(
    val mode: AppMode = AppMode.SINGLE,
    val engine: EngineType = EngineType.INSIGHTFACE,
    val isEngineReady: Boolean = false,
    val isEngineLoading: Boolean = false,
    val people: List<EnrolledPerson> = emptyList(),
    val photos: List<PhotoItem> = emptyList(),
    val isScanning: Boolean = false,
    val scannedCount: Int = 0,
    val totalToScan: Int = 0,
    val similarityThreshold: Float = 0.5f,
    val statusMessage: String = "Ready",
    val exportSuccessMessage: String? = null,
    val selectedFilterPersonId: String? = null
)
