/*
 * Returns a callback that switches the view model into single mode.
 */
package com.norlebex.organizer.ui

import com.norlebex.organizer.data.AppMode

internal inline fun SingleModeAction(viewModel: MainViewModel): () -> Unit {
    return { viewModel.setMode(AppMode.SINGLE) }
}
