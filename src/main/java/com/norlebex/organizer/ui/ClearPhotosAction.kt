/*
 * Wraps the view model's photo-clearing call as a no-argument callback.
 */
package com.norlebex.organizer.ui

internal class ClearPhotosAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearPhotos()
    }
}
