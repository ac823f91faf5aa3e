/*
 * Launches the given folder picker with a null input, as a no-argument callback.
 */
package com.norlebex.organizer.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class PickFolderAction(
    private val folderPicker: ManagedActivityResultLauncher<Uri?, Uri?>
) : () -> Unit {
    override fun invoke() {
        folderPicker.launch(null)
    }
}
