/*
 * Draws the home screen's title block: an icon beside a bold title, with a smaller faded caption
 * below naming the face engine taken from the shared UI state. Because state.value is read inside
 * the composable, the caption recomposes whenever the engine in that state changes.
 */
package com.norlebex.organizer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Face
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norlebex.organizer.data.EngineType
import com.norlebex.organizer.ui.theme.PrimaryIndigo

@Composable
internal fun HomeScreenHeader(state: State<AppUiState>) {
    // Header section
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null content description marks the icon as decorative, so accessibility services
            // skip it.
            Icon(Icons.Default.Face, contentDescription = null, modifier = Modifier.size(24.dp), tint = PrimaryIndigo)
            Spacer(modifier = Modifier.width(8.dp))
            Text("Offline Photo Organizer", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        // Only INSIGHTFACE gets its own label; every other engine value shows the lightweight
        // MobileNet text.
        val engineString = if (state.value.engine == EngineType.INSIGHTFACE) "InsightFace SCRFD + ArcFace (512-D ONNX)" else "Standard Lightweight MobileNet"
        // Alpha 0.6 fades the theme's surface text color so the caption reads as secondary.
        Text(engineString, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
    }
}
