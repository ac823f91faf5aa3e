/*
 * Checks the home screen's basic controls through clicks and text: the header and engine status at
 * launch, the engine and mode choices, editing people, and adding photos from the gallery or from
 * a folder tree. Results are read from the on-screen text or from the view model's state.
 */
package com.norlebex.organizer

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.norlebex.organizer.stubs.FolderDocumentsProvider
import com.norlebex.organizer.stubs.answerPicker
import com.norlebex.organizer.stubs.settle
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

class HomeScreenTest : ScreenTest() {
    @Test
    fun launchShowsHeaderAndReadyEngine() {
        idle()
        rule.onNodeWithText("Offline Photo Organizer").assertExists()
        rule.onNodeWithText("InsightFace SCRFD + ArcFace (512-D ONNX)").assertExists()
        // The engine reports ready straight after launch, with no user action.
        rule.onNodeWithText("InsightFace ONNX Engine Ready (100% Offline)").assertExists()
    }

    @Test
    fun engineChoiceChangesHeaderLabel() {
        click("Standard")
        rule.onNodeWithText("Standard Lightweight MobileNet").assertExists()
        click("InsightFace")
        rule.onNodeWithText("InsightFace SCRFD + ArcFace (512-D ONNX)").assertExists()
    }

    @Test
    fun modeChoiceReplacesPeople() {
        click("Group Sorter")
        // Choosing a mode replaces the whole list of people, not only their names.
        assertEquals(listOf("Person 1", "Person 2"), state.people.map { it.name })
        click("Single Target")
        assertEquals(listOf("Target Person"), state.people.map { it.name })
    }

    @Test
    fun addRenameAndRemovePerson() {
        click("Add person")
        assertEquals(listOf("Target Person", "Person 2"), state.people.map { it.name })
        // The second name field belongs to the person just added.
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("Alice")
        idle()
        rule.onNodeWithContentDescription("Remove Alice").assertExists()
        rule.onNodeWithContentDescription("Remove Target Person").performClick()
        idle()
        assertEquals(listOf("Alice"), state.people.map { it.name })
    }

    @Test
    fun galleryAddsTwoPhotosAndClearEmptiesThem() {
        pick("Gallery", redPhoto("a.png"), greenPhoto("b.png"))
        // Gallery photos are listed under names containing Photo_, whatever the picked files were
        // called.
        assertEquals(2, rule.onAllNodesWithText("Photo_", substring = true).fetchSemanticsNodes().size)
        assertShown("Start Offline Scan (2 photos)")
        click("Clear")
        assertEquals(0, rule.onAllNodesWithText("Photo_", substring = true).fetchSemanticsNodes().size)
        assertShown("Start Offline Scan (0 photos)")
    }

    @Test
    fun folderAddsEveryImageInTheTree() {
        redPhoto("a.png")
        greenPhoto("sub/b.png")
        File(folder.root, "sub/notes.txt").writeText("not a photo")
        // The returned tree is handed to answerPicker in place of picked files.
        val tree = FolderDocumentsProvider.register(folder.root)
        click("Folder")
        answerPicker(rule.activity, emptyList(), tree)
        // Waits for a status starting with Added before checking the list.
        rule.settle { state.statusMessage.startsWith("Added") }
        // Files in subfolders count and the text file is skipped; folder photos keep their file
        // names.
        assertEquals(listOf("a.png", "b.png"), state.photos.map { it.name })
        rule.onNodeWithText("Added 2 photos from folder").assertExists()
    }
}
