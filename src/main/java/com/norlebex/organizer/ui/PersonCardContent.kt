/*
 * Every edit here goes through the view model and is read back from state, so after a rename the
 * name field shows what the view model holds. Reference picks share one launcher. The person and
 * activePersonIdForRef are handed together to PickReferencePhotoAction, and HomeScreen's picker
 * callback reads that id when the result arrives.
 */
package com.norlebex.organizer.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import java.io.File

/**
 * The people of the state, each with its name, references and actions, then the add-person button.
 */
@Composable
internal fun PersonCardContent(
    state: State<AppUiState>,
    viewModel: MainViewModel,
    refPhotoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    activePersonIdForRef: MutableState<String?>
) {
    val filesDir = LocalContext.current.filesDir
    Column(modifier = Modifier.padding(12.dp)) {
        state.value.people.forEach { person ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name is drawn in person.color, read as a packed ARGB value.
                OutlinedTextField(
                    value = person.name,
                    onValueChange = RenamePersonAction(viewModel, person),
                    label = { Text("Name") },
                    textStyle = TextStyle(color = Color(person.color)),
                    modifier = Modifier.weight(1f)
                )
                IconButton(onClick = RemovePersonAction(viewModel, person)) {
                    // The tests find and press this button by its description, e.g. Remove Alice.
                    Icon(Icons.Default.Delete, contentDescription = "Remove ${person.name}")
                }
            }
            // Built once per person and shared by that person's reference rows, each of which
            // passes the id of its own reference.
            val removeReference = RemoveReferencePhotoAction(viewModel, person)
            person.references.forEachIndexed { index, ref ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Numbering starts at 1, and the label shows the last segment of the uri, e.g.
                    // Reference 1: red.png.
                    Text("Reference ${index + 1}: ${ref.uri.lastPathSegment}", modifier = Modifier.weight(1f))
                    IconButton(onClick = { removeReference(ref.id) }) {
                        Icon(Icons.Default.Close, contentDescription = "Remove reference ${index + 1} of ${person.name}")
                    }
                }
            }
            Row {
                TextButton(onClick = PickReferencePhotoAction(person, refPhotoPicker, activePersonIdForRef)) {
                    Text("Add reference")
                }
                // The file name comes from the id, not the name, so renaming keeps it: person-1
                // gives person_person-1.zip.
                TextButton(onClick = { viewModel.exportPersonZip(person, File(filesDir, "person_${person.id}.zip")) }) {
                    Text("Export ${person.name}")
                }
            }
        }
        // The tests show a new person named by position, e.g. Person 2.
        TextButton(onClick = AddPersonAction(viewModel, state)) { Text("Add person") }
    }
}
