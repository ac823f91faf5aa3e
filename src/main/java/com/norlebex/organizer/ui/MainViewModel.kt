/*
 * Keeps the face-sorting screen's whole state in one AppUiState flow and changes it only through
 * copy-based updates. People are enrolled with reference photos, and each reference's face
 * embedding comes from InsightFaceEngine. Photos come in from the gallery or a folder tree.
 * startBatchScan detects faces in unprocessed photos and scores them against every reference.
 * recalculateMatches rescores photos already processed, from their stored faces, whenever people,
 * references or the threshold change. The export methods run on the IO dispatcher and copy
 * processed photos into zip archives, with folders or names based on the people matched.
 */
package com.norlebex.organizer.ui

import android.app.Application
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norlebex.organizer.data.AppMode
import com.norlebex.organizer.data.EngineType
import com.norlebex.organizer.data.EnrolledPerson
import com.norlebex.organizer.data.PhotoItem
import com.norlebex.organizer.data.ReferencePhoto
import com.norlebex.organizer.ml.InsightFaceEngine
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * As an AndroidViewModel it holds the Application, which supplies the content resolver for
 * decoding, folder listing and export.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * loadEngine calls initialize on this instance from init; every later processImage call goes
     * through it.
     */
    private val engine = InsightFaceEngine.getInstance(application)

    /**
     * Writes happen only through update, which applies each copy to the current value, so
     * concurrent coroutines don't overwrite each other's fields.
     */
    private val _uiState = MutableStateFlow(AppUiState())
    val uiState: StateFlow<AppUiState> = _uiState.asStateFlow()

    init {
        // Set the default mode and start initializing models
        setMode(AppMode.SINGLE)
        loadEngine()
    }

    private fun loadEngine() {
        viewModelScope.launch {
            _uiState.update { it.copy(isEngineLoading = true, statusMessage = "Loading InsightFace ONNX Models (Local)...") }
            // A false result leaves isEngineReady false but still clears the loading flag, so the
            // screen stops waiting either way.
            val success = engine.initialize()
            _uiState.update {
                it.copy(
                    isEngineReady = success,
                    isEngineLoading = false,
                    statusMessage = if (success) "InsightFace ONNX Engine Ready (100% Offline)" else "Engine fallback ready"
                )
            }
        }
    }

    /**
     * Only records the chosen engine type in state.
     */
    fun setEngineType(newEngine: EngineType) {
        _uiState.update { it.copy(engine = newEngine) }
    }

    /**
     * Replaces the whole people list, which drops every enrolled reference, and clears the person
     * filter. The recalculation that follows leaves each processed photo with no matches and
     * bestSimilarity 0, because the new people have no references.
     */
    fun setMode(newMode: AppMode) {
        _uiState.update { state ->
            val defaultPeople = if (newMode == AppMode.SINGLE) {
                listOf(EnrolledPerson("target-person", "Target Person", 0xFF6366F1))
            } else {
                listOf(
                    EnrolledPerson("person-1", "Person 1", 0xFF6366F1),
                    EnrolledPerson("person-2", "Person 2", 0xFF14B8A6)
                )
            }
            state.copy(mode = newMode, people = defaultPeople, selectedFilterPersonId = null)
        }
        recalculateMatches()
    }

    fun addPerson(name: String = "New Person") {
        val colors = listOf(0xFFEC4899, 0xFFF59E0B, 0xFF8B5CF6, 0xFF10B981, 0xFF3B82F6)
        val id = java.util.UUID.randomUUID().toString()
        // The colour is picked by the current count modulo 5, read before the update. With 2
        // people the new one gets index 2; with 7 people the index wraps back to 2.
        val newPerson = EnrolledPerson(id, name, colors[_uiState.value.people.size % colors.size])
        _uiState.update { it.copy(people = it.people + newPerson) }
    }

    /**
     * No recalculation is needed here because matches are keyed by id, not by name.
     */
    fun updatePersonName(personId: String, newName: String) {
        _uiState.update { state ->
            state.copy(people = state.people.map {
                if (it.id == personId) it.copy(name = newName) else it
            })
        }
    }

    /**
     * The recalculation afterwards removes this id from every photo's matchedPersonIds and
     * matchScores.
     */
    fun removePerson(personId: String) {
        _uiState.update { state ->
            state.copy(people = state.people.filter { it.id != personId })
        }
        recalculateMatches()
    }

    fun addReferencePhoto(personId: String, uri: Uri) {
        viewModelScope.launch {
            _uiState.update { it.copy(statusMessage = "Analyzing reference face...") }
            // loadBitmap returns null on any decode failure, which ends the coroutine here.
            val bitmap = loadBitmap(uri) ?: return@launch

            // Decode primary face embedding
            val detectedFaces = engine.processImage(bitmap, 0.45f)
            if (detectedFaces.isNotEmpty()) {
                // Take the face with largest bounding box as the primary reference face
                val primaryFace = detectedFaces.maxByOrNull { it.box.width * it.box.height }!!
                val refPhoto = ReferencePhoto(
                    id = java.util.UUID.randomUUID().toString(),
                    uri = uri,
                    embedding = primaryFace.embedding
                )

                // The person is looked up by id inside the update. If that person was removed
                // while decoding, no entry matches and the reference is not stored.
                _uiState.update { state ->
                    val updatedPeople = state.people.map {
                        if (it.id == personId) {
                            it.copy(references = it.references + refPhoto)
                        } else {
                            it
                        }
                    }
                    state.copy(people = updatedPeople, statusMessage = "Reference face enrolled!")
                }
                // Rescores already processed photos so the new reference counts without a new
                // scan.
                recalculateMatches()
            } else {
                _uiState.update { it.copy(statusMessage = "No face detected in reference photo. Please choose another portrait.") }
            }
        }
    }

    /**
     * The inner filter's it is the reference photo and shadows the person it of the outer map.
     */
    fun removeReferencePhoto(personId: String, photoId: String) {
        _uiState.update { state ->
            val updatedPeople = state.people.map {
                if (it.id == personId) {
                    it.copy(references = it.references.filter { it.id != photoId })
                } else {
                    it
                }
            }
            state.copy(people = updatedPeople)
        }
        recalculateMatches()
    }

    fun addPhotosFromGallery(uris: List<Uri>) {
        // Names follow a pattern such as Photo_<millis>_1, Photo_<millis>_2 for one pick. The
        // items start unprocessed, so the next startBatchScan takes them.
        val newItems = uris.mapIndexed { index, uri ->
            PhotoItem(
                id = java.util.UUID.randomUUID().toString(),
                uri = uri,
                name = "Photo_${System.currentTimeMillis()}_${index + 1}.jpg"
            )
        }
        _uiState.update { it.copy(photos = it.photos + newItems) }
    }

    fun addPhotosFromFolder(treeUri: Uri) {
        // Runs on IO because listing a document tree queries the content provider for each
        // directory.
        viewModelScope.launch(Dispatchers.IO) {
            _uiState.update { it.copy(statusMessage = "Reading directory contents...") }
            val context = getApplication<Application>()
            val rootDoc = DocumentFile.fromTreeUri(context, treeUri) ?: return@launch
            val imageUris = mutableListOf<Pair<Uri, String>>()

            // Walks the tree depth-first. A file counts as an image when its MIME type starts with
            // image/ or its name ends in one of the four extensions, ignoring case, so IMG.JPG
            // with no type still qualifies.
            fun traverse(dir: DocumentFile) {
                dir.listFiles().forEach { file ->
                    if (file.isDirectory) {
                        traverse(file)
                    } else if (file.type?.startsWith("image/") == true || file.name?.let { name ->
                            listOf(".jpg", ".jpeg", ".png", ".webp").any { name.endsWith(it, ignoreCase = true) }
                        } == true) {
                        // A file with no name is stored as photo.jpg.
                        imageUris.add(Pair(file.uri, file.name ?: "photo.jpg"))
                    }
                }
            }
            traverse(rootDoc)

            val newItems = imageUris.map { (uri, name) ->
                PhotoItem(
                    id = java.util.UUID.randomUUID().toString(),
                    uri = uri,
                    name = name
                )
            }

            // Appends without checking for duplicates, so adding the same folder twice yields a
            // second set of items with fresh ids.
            _uiState.update {
                it.copy(
                    photos = it.photos + newItems,
                    statusMessage = "Added ${newItems.size} photos from folder"
                )
            }
        }
    }

    fun clearPhotos() {
        // Resets the scan counters along with the photos; people and their references stay.
        _uiState.update { it.copy(photos = emptyList(), scannedCount = 0, totalToScan = 0) }
    }

    fun setFilterPerson(personId: String?) {
        // null means no person filter, the same value setMode writes.
        _uiState.update { it.copy(selectedFilterPersonId = personId) }
    }

    fun updateThreshold(newThreshold: Float) {
        _uiState.update { it.copy(similarityThreshold = newThreshold) }
        // Rescores from stored embeddings only; no image is decoded again.
        recalculateMatches()
    }

    /**
     * For each person, the score is the highest cosine similarity over every face × reference
     * pair. Example with threshold 0.5: A's best is 0.62 and B's is 0.41, giving matchedPersonIds
     * [A], scores {A=0.62} and bestSimilarity 0.62. bestSimilarity counts people below the
     * threshold too.
     */
    private fun recalculateMatches() {
        val people = _uiState.value.people
        val threshold = _uiState.value.similarityThreshold

        _uiState.update { state ->
            val updatedPhotos = state.photos.map { photo ->
                if (!photo.isProcessed || photo.detectedFaces.isEmpty()) {
                    return@map photo.copy(
                        matchedPersonIds = emptyList(),
                        matchScores = emptyMap(),
                        bestSimilarity = 0f
                    )
                }

                val matchedIds = mutableListOf<String>()
                val scores = mutableMapOf<String, Float>()
                var highestGlobalSim = 0f

                people.forEach { person ->
                    if (person.references.isEmpty()) return@forEach
                    // Starting at 0 means negative similarities never become a person's score.
                    var bestPersonSim = 0f

                    photo.detectedFaces.forEach { face ->
                        person.references.forEach { ref ->
                            val sim = InsightFaceEngine.cosineSimilarity(face.embedding, ref.embedding)
                            if (sim > bestPersonSim) {
                                bestPersonSim = sim
                            }
                        }
                    }

                    if (bestPersonSim > highestGlobalSim) {
                        highestGlobalSim = bestPersonSim
                    }

                    // Uses >=, so a score exactly equal to the threshold matches.
                    if (bestPersonSim >= threshold) {
                        matchedIds.add(person.id)
                        scores[person.id] = bestPersonSim
                    }
                }

                photo.copy(
                    matchedPersonIds = matchedIds,
                    matchScores = scores,
                    bestSimilarity = highestGlobalSim
                )
            }
            state.copy(photos = updatedPhotos)
        }
    }

    fun startBatchScan() {
        // Snapshot taken now; photos added during the scan wait for a later call.
        val photosToProcess = _uiState.value.photos.filter { !it.isProcessed }
        // Returns before touching state, so isScanning and the counters keep their old values.
        if (photosToProcess.isEmpty()) return

        // people and threshold are read once, so every photo in this run is scored against the
        // values as of the start.
        val people = _uiState.value.people
        val threshold = _uiState.value.similarityThreshold

        viewModelScope.launch {
            _uiState.update { it.copy(isScanning = true, scannedCount = 0, totalToScan = photosToProcess.size, statusMessage = "Analyzing photos offline...") }

            var count = 0
            for (photo in photosToProcess) {
                // A photo that fails to decode gets no faces but is still marked processed below,
                // so later scans skip it.
                val bitmap = loadBitmap(photo.uri)
                val faces = if (bitmap != null) {
                    engine.processImage(bitmap, 0.45f)
                } else {
                    emptyList()
                }

                // Compute matches
                val matchedIds = mutableListOf<String>()
                val scores = mutableMapOf<String, Float>()
                var bestSim = 0f

                // Same scoring rule as recalculateMatches, applied to freshly detected faces.
                people.forEach { person ->
                    if (person.references.isEmpty()) return@forEach
                    var personBestSim = 0f

                    faces.forEach { face ->
                        person.references.forEach { ref ->
                            val sim = InsightFaceEngine.cosineSimilarity(face.embedding, ref.embedding)
                            if (sim > personBestSim) personBestSim = sim
                        }
                    }

                    if (personBestSim > bestSim) bestSim = personBestSim

                    if (personBestSim >= threshold) {
                        matchedIds.add(person.id)
                        scores[person.id] = personBestSim
                    }
                }

                // The counter lives in this one coroutine, so scannedCount rises by exactly one
                // per photo.
                count++
                _uiState.update { state ->
                    state.copy(
                        scannedCount = count,
                        photos = state.photos.map {
                            // The photo is found by id in the current list. If the photos were
                            // cleared during the scan, no item matches and the result is dropped.
                            if (it.id == photo.id) {
                                it.copy(
                                    detectedFaces = faces,
                                    matchedPersonIds = matchedIds,
                                    matchScores = scores,
                                    bestSimilarity = bestSim,
                                    isProcessed = true
                                )
                            } else {
                                it
                            }
                        },
                        statusMessage = "Scanned $count of ${photosToProcess.size} photos"
                    )
                }
            }

            _uiState.update {
                // Counts isMatched over the whole list, including photos processed by earlier
                // scans.
                val matchedCount = it.photos.count { it.isMatched }
                it.copy(isScanning = false, statusMessage = "Finished! Organized $matchedCount matching photos")
            }
        }
    }

    fun exportOrganizedZip(outputFile: File) {
        viewModelScope.launch(Dispatchers.IO) {
            // Only processed photos are exported. With none, the coroutine ends without any state
            // change.
            val photos = _uiState.value.photos.filter { it.isProcessed }
            val people = _uiState.value.people

            if (photos.isEmpty()) return@launch

            try {
                val context = getApplication<Application>()
                // use closes the zip stream, finishing the archive, even when an exception escapes
                // to the catch below.
                ZipOutputStream(FileOutputStream(outputFile)).use { zipOut ->
                    // 1. Group by matched person
                    val usedFolders = mutableSetOf<String>()
                    people.forEach { person ->
                        val baseName = person.name.replace("[^a-zA-Z0-9_]".toRegex(), "_")
                        // People whose names sanitize alike get numbered folders, so no entry name repeats.
                        var safeName = baseName
                        var copy = 1
                        // add returns false for a name already taken. Ann Lee and Ann-Lee both
                        // sanitize to Ann_Lee, and the second becomes Ann_Lee_2, since ++copy
                        // yields 2 on the first retry.
                        while (!usedFolders.add(safeName)) safeName = "${baseName}_${++copy}"
                        val personPhotos = photos.filter { it.matchedPersonIds.contains(person.id) }
                        // A photo matched to several people is written into each of their folders.
                        // Numbering restarts per person, and a null stream skips the photo but
                        // still uses up its index.
                        personPhotos.forEachIndexed { index, item ->
                            context.contentResolver.openInputStream(item.uri)?.use { input ->
                                val entryName = "$safeName/photo_${index + 1}.jpg"
                                zipOut.putNextEntry(ZipEntry(entryName))
                                input.copyTo(zipOut)
                                zipOut.closeEntry()
                            }
                        }
                    }

                    // 2. Group photos
                    val groupPhotos = photos.filter { it.isGroupPhoto }
                    groupPhotos.forEachIndexed { index, item ->
                        context.contentResolver.openInputStream(item.uri)?.use { input ->
                            val entryName = "Group_Photos/group_${index + 1}.jpg"
                            zipOut.putNextEntry(ZipEntry(entryName))
                            input.copyTo(zipOut)
                            zipOut.closeEntry()
                        }
                    }

                    // 3. Unmatched
                    val unmatched = photos.filter { it.isUnmatched }
                    unmatched.forEachIndexed { index, item ->
                        context.contentResolver.openInputStream(item.uri)?.use { input ->
                            val entryName = "Unmatched_Faces/unmatched_${index + 1}.jpg"
                            zipOut.putNextEntry(ZipEntry(entryName))
                            input.copyTo(zipOut)
                            zipOut.closeEntry()
                        }
                    }
                }

                // exportSuccessMessage carries both success and failure text, and
                // dismissExportMessage clears either one.
                _uiState.update { it.copy(exportSuccessMessage = "Exported organized archive to: ${outputFile.name}") }
            } catch (e: Exception) {
                e.printStackTrace()
                _uiState.update { it.copy(exportSuccessMessage = "Export failed: ${e.message}") }
            }
        }
    }

    fun exportPersonZip(person: EnrolledPerson, outputFile: File) {
        viewModelScope.launch(Dispatchers.IO) {
            // Selects photos whose matchedPersonIds hold this person's id, in list order.
            val photos = _uiState.value.photos.filter { it.matchedPersonIds.contains(person.id) }
            if (photos.isEmpty()) return@launch

            try {
                val context = getApplication<Application>()
                // Entries are flat, without a folder, for example Ann_Lee_1.jpg and Ann_Lee_2.jpg.
                val safeName = person.name.replace("[^a-zA-Z0-9_]".toRegex(), "_")
                ZipOutputStream(FileOutputStream(outputFile)).use { zipOut ->
                    photos.forEachIndexed { index, item ->
                        context.contentResolver.openInputStream(item.uri)?.use { input ->
                            val entryName = "${safeName}_${index + 1}.jpg"
                            zipOut.putNextEntry(ZipEntry(entryName))
                            input.copyTo(zipOut)
                            zipOut.closeEntry()
                        }
                    }
                }
                // The count is the number of matched photos, including any whose stream could not
                // be opened.
                _uiState.update { it.copy(exportSuccessMessage = "Saved ${photos.size} photos for ${person.name} to ${outputFile.name}") }
            } catch (e: Exception) {
                e.printStackTrace()
                _uiState.update { it.copy(exportSuccessMessage = "Export failed: ${e.message}") }
            }
        }
    }

    fun dismissExportMessage() {
        _uiState.update { it.copy(exportSuccessMessage = null) }
    }

    private suspend fun loadBitmap(uri: Uri): Bitmap? = withContext(Dispatchers.IO) {
        try {
            val context = getApplication<Application>()
            // On API 28 and up ImageDecoder is used. The software allocator keeps the pixels in
            // ordinary memory rather than a hardware bitmap, and the result is mutable. Older
            // versions fall back to MediaStore.getBitmap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val source = ImageDecoder.createSource(context.contentResolver, uri)
                ImageDecoder.decodeBitmap(source) { decoder, _, _ ->
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    decoder.isMutableRequired = true
                }
            } else {
                MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
