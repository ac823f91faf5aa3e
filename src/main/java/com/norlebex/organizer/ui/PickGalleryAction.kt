/*
 * Packages a launch of a visual media picker, whose launcher returns a list of Uris, as a
 * no-argument callback.
 */
package com.norlebex.organizer.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

internal class PickGalleryAction(
    private val galleryPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>
) : () -> Unit {
    override fun invoke() {
        // ImageOnly limits the picker to still images, so videos cannot be selected.
        galleryPicker.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
        )
    }
}
