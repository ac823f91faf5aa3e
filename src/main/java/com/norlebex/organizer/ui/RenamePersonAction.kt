/*
 * Binds one enrolled person so that a caller passing only the new name renames that person by id.
 */
package com.norlebex.organizer.ui

import com.norlebex.organizer.data.EnrolledPerson

internal class RenamePersonAction(
    private val viewModel: MainViewModel,
    private val person: EnrolledPerson
) : (String) -> Unit {
    override fun invoke(newName: String) {
        viewModel.updatePersonName(person.id, newName)
    }
}
