/*
 * Records the person's id in a shared MutableState and then launches the system picker limited to
 * images. The picker's result is only a Uri?, which carries no person.
 */
package com.norlebex.organizer.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import com.norlebex.organizer.data.EnrolledPerson

internal class PickReferencePhotoAction(
    private val person: EnrolledPerson,
    private val refPhotoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val activePersonIdForRef: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // This is set before the launch, so the id is already in place when the picked Uri comes
        // back.
        activePersonIdForRef.value = person.id
        refPhotoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
}
