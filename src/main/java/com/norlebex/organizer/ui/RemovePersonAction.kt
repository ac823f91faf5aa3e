/*
 * Binds one enrolled person to the view model's removal call, keyed by that person's id.
 */
package com.norlebex.organizer.ui

import com.norlebex.organizer.data.EnrolledPerson

internal class RemovePersonAction(
    private val viewModel: MainViewModel,
    private val person: EnrolledPerson
) : () -> Unit {
    override fun invoke() {
        viewModel.removePerson(person.id)
    }
}
