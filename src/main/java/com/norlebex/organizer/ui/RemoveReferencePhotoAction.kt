/*
 * Takes a photo id and has the view model remove that photo from the bound person.
 */
package com.norlebex.organizer.ui

import com.norlebex.organizer.data.EnrolledPerson

internal class RemoveReferencePhotoAction(
    private val viewModel: MainViewModel,
    private val person: EnrolledPerson
) : (String) -> Unit {
    override fun invoke(photoId: String) {
        viewModel.removeReferencePhoto(person.id, photoId)
    }
}
