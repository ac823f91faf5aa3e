/*
 * Handler with no parameters that sets the view model's engine type to EngineType.STANDARD.
 */
package com.norlebex.organizer.ui

import com.norlebex.organizer.data.EngineType

internal class SetStandardEngineAction(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.setEngineType(EngineType.STANDARD)
    }
}
