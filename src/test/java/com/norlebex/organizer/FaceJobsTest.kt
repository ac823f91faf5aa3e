/*
 * Runs the face features end to end through the screen: enrolling references, scanning photos, the
 * threshold, the person filter and both archive exports. The photos are drawn: the engine finds a
 * face in each coloured square, so a red square matches a red reference while the plain dark photo
 * yields none. Each test reads its results from the rows' text and from the view model's state.
 */
package com.norlebex.organizer

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.norlebex.organizer.stubs.settle
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FaceJobsTest : ScreenTest() {
    /**
     * Returns each row's text after .jpg: empty before a scan, : no match, or : name and score.
     */
    private fun photoRows() = rule.onAllNodesWithText("Photo_", substring = true).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text].joinToString { t -> t.text }.substringAfter(".jpg") }

    private fun setThreshold(value: Float) {
        // The slider is the single node with a SetProgress action.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
        idle()
    }

    /**
     * Requiring Selected picks the FilterChip and not other text with the same name.
     */
    private fun chip(name: String) =
        rule.onNode(hasText(name) and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected))

    private fun archive(name: String): List<String> {
        // Waits for the export message before opening the file; the entry names come back in
        // archive order.
        rule.settle { state.exportSuccessMessage != null }
        return ZipFile(File(rule.activity.filesDir, name)).use { zip -> zip.entries().toList().map { it.name } }
    }

    @Test
    fun enrolRefusesPhotoWithoutFaceThenEnrolsAndRemovesReference() {
        // The plain dark photo has no face, so enrolment is refused with a message.
        pick("Add reference", file("dark.png", photo(300, 300)))
        rule.onNodeWithText("No face detected in reference photo. Please choose another portrait.").assertExists()
        pick("Add reference", redPhoto("red.png"))
        rule.onNodeWithText("Reference face enrolled!").assertExists()
        rule.onNodeWithText("Reference 1: red.png").assertExists()
        rule.onNodeWithContentDescription("Remove reference 1 of Target Person").performClick()
        idle()
        assertTrue(state.people.single().references.isEmpty())
    }

    @Test
    fun scanMatchesTheEnrolledPersonAndThresholdRecomputes() {
        pick("Add reference", redPhoto("red.png"))
        // In red2 the square is moved and shrunk, yet it still matches; green and dark do not.
        pick("Gallery", redPhoto("red2.png", left = 230, size = 90), greenPhoto("green.png"), file("dark.png", photo(300, 300)))
        click("Start Offline Scan (3 photos)")
        rule.onNodeWithText("Finished! Organized 1 matching photos").assertExists()
        rule.onNodeWithText("Scanned 3 of 3").assertExists()
        rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo(1f, 0f..1f)))
            .assertExists()
        assertEquals(listOf(listOf("target-person"), emptyList(), emptyList()), state.photos.map { it.matchedPersonIds })
        assertTrue(photoRows()[0].startsWith(": Target Person "))
        assertEquals(": no match", photoRows()[1])

        // At threshold 1 nothing matches, and 0.5 brings the match back without scanning again.
        setThreshold(1f)
        assertEquals(": no match", photoRows()[0])
        setThreshold(0.5f)
        assertTrue(photoRows()[0].startsWith(": Target Person"))
    }

    @Test
    fun filterShowsOnlyTheChosenPersonsPhotos() {
        click("Group Sorter")
        // Group mode has two people, so the index picks whose Add reference is pressed.
        rule.onAllNodesWithText("Add reference")[0].performClick()
        answer(redPhoto("red.png"))
        rule.onAllNodesWithText("Add reference")[1].performClick()
        answer(greenPhoto("green.png"))
        pick("Gallery", redPhoto("red2.png", left = 230, size = 90), greenPhoto("green2.png"))
        click("Start Offline Scan (2 photos)")

        chip("Person 2").performClick()
        idle()
        // Only green2 stays, matched with score 1.00.
        assertEquals(listOf(": Person 2 1.00"), photoRows())
        chip("All").performClick()
        idle()
        assertEquals(2, photoRows().size)
    }

    @Test
    fun exportsOrganizedAndPersonArchives() {
        click("Group Sorter")
        rule.onAllNodesWithText("Add reference")[0].performClick()
        answer(redPhoto("red.png"))
        // Holds a red and a green square, so it has two faces: a group photo that also matches
        // Person 1.
        val group = file("group.png", photo(400, 300, Square(20, 20, 120, 120, red), Square(250, 150, 350, 250, green)))
        pick("Gallery", redPhoto("red2.png", left = 230, size = 90), group, file("dark.png", photo(300, 300)))
        click("Start Offline Scan (3 photos)")

        click("Export organized archive")
        // A group photo goes both into the matched person's folder and into Group_Photos; the
        // faceless dark photo goes into Unmatched_Faces.
        assertEquals(listOf("Person_1/photo_1.jpg", "Person_1/photo_2.jpg", "Group_Photos/group_1.jpg",
            "Unmatched_Faces/unmatched_1.jpg"), archive("organized_photos.zip"))
        rule.onNodeWithText("Exported organized archive to: organized_photos.zip").assertExists()
        click("Dismiss")
        rule.onNodeWithText("Dismiss").assertDoesNotExist()

        click("Export Person 1")
        assertEquals(listOf("Person_1_1.jpg", "Person_1_2.jpg"), archive("person_person-1.zip"))
        rule.onNodeWithText("Saved 2 photos for Person 1 to person_person-1.zip").assertExists()

        // A second person under the same name gets a folder of its own.
        click("Dismiss")
        // This is the second name field; giving it the same name makes the folders Person_1 and
        // Person_1_2.
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("Person 1")
        rule.onAllNodesWithText("Add reference")[1].performClick()
        answer(redPhoto("red3.png"))
        click("Export organized archive")
        assertEquals(listOf("Person_1/photo_1.jpg", "Person_1/photo_2.jpg", "Person_1_2/photo_1.jpg",
            "Person_1_2/photo_2.jpg", "Group_Photos/group_1.jpg", "Unmatched_Faces/unmatched_1.jpg"),
            archive("organized_photos.zip"))
    }
}
