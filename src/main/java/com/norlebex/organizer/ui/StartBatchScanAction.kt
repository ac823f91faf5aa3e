/*
 * Wraps the view model's batch-scan start as a no-argument callback.
 */
package com.norlebex.organizer.ui

internal class StartBatchScanAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.startBatchScan()
    }
}
