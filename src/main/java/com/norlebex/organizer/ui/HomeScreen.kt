/*
 * Builds the home screen as one lazy column holding, in order: engine and mode choices, the people
 * editor, photo pickers, the scan button with its progress, the threshold slider, a person filter,
 * the photo rows and the export controls. uiState is collected as Compose state, so every emission
 * recomposes the screen. Each user action goes straight to a view model method or to an action
 * object built around one. All people share one reference picker; activePersonIdForRef, handed
 * down to PersonCardItem, decides which person a picked photo goes to.
 */
package com.norlebex.organizer.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.norlebex.organizer.data.AppMode
import com.norlebex.organizer.data.EngineType
import java.io.File

/**
 * The home screen: joins the view model's state and actions with the pieces of this package.
 */
@Composable
internal fun HomeScreen(viewModel: MainViewModel) {
    val state = viewModel.uiState.collectAsState()
    val filesDir = LocalContext.current.filesDir
    // The id is read when the picker answers, not when it opens. A cancelled pick or a null id
    // adds nothing.
    val activePersonIdForRef = remember { mutableStateOf<String?>(null) }
    val refPhotoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        val personId = activePersonIdForRef.value
        if (uri != null && personId != null) viewModel.addReferencePhoto(personId, uri)
    }
    // The picked list is passed on as is, even when the user picks nothing.
    val galleryPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) {
        viewModel.addPhotosFromGallery(it)
    }
    val folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) viewModel.addPhotosFromFolder(uri)
    }
    val ui = state.value

    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            HomeScreenHeader(state)
            Text(ui.statusMessage)
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // FilterChip's arguments are selected, onClick and label; which chip is selected
                // follows ui.engine.
                FilterChip(ui.engine == EngineType.INSIGHTFACE, SetInsightFaceEngineAction(viewModel), { Text("InsightFace") })
                FilterChip(ui.engine == EngineType.STANDARD, SetStandardEngineAction(viewModel), { Text("Standard") })
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Card(onClick = SingleModeAction(viewModel), modifier = Modifier.weight(1f)) {
                    Text("Single Target" + if (ui.mode == AppMode.SINGLE) " (selected)" else "", Modifier.padding(12.dp))
                }
                Card(onClick = { viewModel.setMode(AppMode.GROUP) }, modifier = Modifier.weight(1f)) {
                    HomeScreenGroupHeader(isGroup = ui.mode == AppMode.GROUP)
                }
            }
        }
        item { PersonCardItem(state, viewModel, refPhotoPicker, activePersonIdForRef) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = PickGalleryAction(galleryPicker)) { Text("Gallery") }
                Button(onClick = PickFolderAction(folderPicker)) { Text("Folder") }
                OutlinedButton(onClick = ClearPhotosAction(viewModel)) { Text("Clear") }
            }
        }
        item {
            // Disabled while a scan runs, so a second batch cannot start over the first.
            Button(onClick = StartBatchScanAction(viewModel), enabled = !ui.isScanning, modifier = Modifier.fillMaxWidth()) {
                ScanButtonLabel(state)
            }
            // The tests expect a full bar, 1 in the range 0 to 1, once 3 of 3 photos are scanned.
            LinearProgressIndicator(progress = ScanProgressFraction(state), modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
            Text("Scanned ${ui.scannedCount} of ${ui.totalToScan}")
        }
        item {
            Text("Similarity threshold: ${"%.2f".format(ui.similarityThreshold)}")
            // The slider uses its default range of 0 to 1, and each move goes to updateThreshold.
            // The tests show that matches change without a new scan.
            Slider(value = ui.similarityThreshold, onValueChange = viewModel::updateThreshold)
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(ui.selectedFilterPersonId == null, { viewModel.setFilterPerson(null) }, { Text("All") })
                ui.people.forEach { person ->
                    FilterChip(ui.selectedFilterPersonId == person.id, { viewModel.setFilterPerson(person.id) }, { Text(person.name) })
                }
            }
        }
        // With a person chosen, only photos matched to that person stay, so unmatched photos are
        // hidden.
        val shown = ui.photos.filter { ui.selectedFilterPersonId == null || ui.selectedFilterPersonId in it.matchedPersonIds }
        // Keys are photo ids, which must be unique within the list.
        items(shown, key = { it.id }) { photo ->
            val matches = ui.people.filter { it.id in photo.matchedPersonIds }
                .joinToString { "${it.name} ${"%.2f".format(photo.matchScores[it.id])}" }
            // Matched names follow the people order, each with its score to two decimals, e.g. :
            // Person 2 1.00.
            Text(photo.name + when {
                // A photo that has not been scanned shows its name alone.
                !photo.isProcessed -> ""
                matches.isEmpty() -> ": no match"
                else -> ": $matches"
            })
        }
        item {
            // Always writes the same file in the app's files directory, which the tests open to
            // read the archive.
            Button(onClick = { viewModel.exportOrganizedZip(File(filesDir, "organized_photos.zip")) }) {
                Text("Export organized archive")
            }
        }
        // The row exists only while a message is set; Dismiss removes it, as a test checks.
        ui.exportSuccessMessage?.let { message ->
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(message, Modifier.weight(1f))
                    TextButton(onClick = viewModel::dismissExportMessage) { Text("Dismiss") }
                }
            }
        }
    }
}
