// Robolectric plays the system pickers here: the picker intent that the app started is answered
// with file URIs of the given images, or, for the folder picker, with the given tree URI.
package com.norlebex.organizer.stubs

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import java.io.File
import org.robolectric.Shadows.shadowOf

/** Answers the picker that [activity] started last; false when it started none. */
fun answerPicker(activity: Activity, images: List<File>, folder: Uri? = null): Boolean {
    val started = shadowOf(activity).nextStartedActivityForResult ?: return false
    val result = Intent()
    if (started.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE) {
        result.data = folder
    } else {
        // Every image is returned with RESULT_OK, whatever MIME type or EXTRA_ALLOW_MULTIPLE the
        // intent asks for.
        val uris = images.map { Uri.fromFile(it) }
        result.data = uris.firstOrNull()
        if (uris.size > 1) {
            result.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
    }
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result)
    return true
}
