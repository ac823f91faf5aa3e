/*
 * Adds a person named from the current count plus one, so three people give "Person 4".
 */
package com.norlebex.organizer.ui

import androidx.compose.runtime.State

internal class AddPersonAction(
    private val viewModel: MainViewModel,
    private val state: State<AppUiState>
) : () -> Unit {
    override fun invoke() {
        viewModel.addPerson("Person ${state.value.people.size + 1}")
    }
}
