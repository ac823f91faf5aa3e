/*
 * Draws the scan button's contents from the shared UI state: a small white spinner and a scanning
 * label while a scan runs, otherwise a play icon and a prompt with the number of unprocessed
 * photos. As a RowScope extension, it can only be called inside a row.
 */
package com.norlebex.organizer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ScanButtonLabel(state: State<AppUiState>) {
    if (state.value.isScanning) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = Color.White
        )
        Spacer(Modifier.width(8.dp))
        Text("Scanning...", fontSize = 14.sp)
    } else {
        // The icon is decorative because the text beside it carries the meaning.
        Icon(Icons.Default.PlayArrow, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        // Counts only unprocessed photos, so five photos with two processed read as 3.
        val remaining: Int = state.value.photos.count { !it.isProcessed }
        Text("Start Offline Scan ($remaining photos)", fontSize = 14.sp)
    }
}
