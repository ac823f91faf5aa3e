package com.norlebex.organizer.ui

import androidx.compose.runtime.State

// Share of queued photos already scanned; 0 when nothing is queued.
internal class ScanProgressFraction(
    private val state: State<AppUiState>
) : () -> Float {
    /**
     * E.g. 3 scanned of 12 gives 0.25; the guard avoids NaN from 0/0.
     */
    override fun invoke(): Float = if (state.value.totalToScan > 0) state.value.scannedCount.toFloat() / state.value.totalToScan else 0f
}
