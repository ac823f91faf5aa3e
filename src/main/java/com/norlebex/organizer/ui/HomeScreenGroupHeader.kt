/*
 * Draws a two-line header for the group-sorting choice: an icon and bold title side by side, then
 * a dimmed subtitle below. The isGroup flag changes only the color of the icon and title,
 * switching both between SecondaryTeal and the theme's onSurface color.
 */
package com.norlebex.organizer.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norlebex.organizer.ui.theme.SecondaryTeal

@Composable
internal fun HomeScreenGroupHeader(isGroup: Boolean) {
    Column(modifier = Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The null contentDescription means accessibility services skip the icon, and the
            // title text next to it carries the label.
            Icon(
                Icons.Default.Groups, contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = if (isGroup) SecondaryTeal else MaterialTheme.colorScheme.onSurface
            )
            Spacer(Modifier.width(6.dp))
            Text(
                "Group Sorter",
                color = if (isGroup) SecondaryTeal else MaterialTheme.colorScheme.onSurface,
                fontSize = 13.sp, fontWeight = FontWeight.Bold
            )
        }
        Spacer(Modifier.height(4.dp))
        // The subtitle stays onSurface at 60% opacity whatever isGroup is, so only the top row
        // reacts to the flag.
        Text("Separate into person folders",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), fontSize = 10.sp)
    }
}
