package com.norlebex.organizer.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The LazyItemScope receiver limits calls to inside a lazy list item block.
 * Item content for a lazy list that draws one card and passes every dependency to
 * PersonCardContent, which gets no person argument from here.
 */
@Composable
internal fun LazyItemScope.PersonCardItem(
    state: State<AppUiState>,
    viewModel: MainViewModel,
    refPhotoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    activePersonIdForRef: MutableState<String?>
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        // The State holder is passed on without reading .value, so this card itself never reads
        // the value.
        // The same MutableState and launcher instances are passed down, so writes made inside
        // the content are seen by the caller.
        PersonCardContent(
            state = state,
            viewModel = viewModel,
            refPhotoPicker = refPhotoPicker,
            activePersonIdForRef = activePersonIdForRef
        )
    }
}
