// Stand-in for the system's documents provider, which Robolectric lacks: it serves a folder of this
// machine under the documents contract's tree URIs, so that the folder picker's answer can be read
// with DocumentFile.fromTreeUri. Document ids are "root" and paths below it ("root/sub/a.jpg").
// Robolectric hands DocumentFile's queries to the provider's pre-O query form, which
// DocumentsProvider refuses, so this is a plain ContentProvider: a document and its children are
// queried, and a document is opened.
package com.norlebex.organizer.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import java.net.URLConnection
import org.robolectric.android.controller.ContentProviderController

class FolderDocumentsProvider : ContentProvider() {

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val documentId = DocumentsContract.getDocumentId(uri)
        val cursor = MatrixCursor(projection ?: COLUMNS)
        if (uri.lastPathSegment == "children") {
            file(documentId).listFiles()?.sorted()?.forEach { addRow(cursor, "$documentId/${it.name}") }
        } else {
            addRow(cursor, documentId)
        }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))

    /**
     * Gives null here, whereas DocumentsProvider answers with the document's MIME type;
     * DocumentFile reads the type from the query's MIME column instead.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    private fun addRow(cursor: MatrixCursor, documentId: String) {
        val file = file(documentId)
        // Flags stay 0 and size and last-modified are never filled, so DocumentFile reports no
        // file as writable or deletable, with length and lastModified 0.
        cursor.newRow()
            .add(Document.COLUMN_DOCUMENT_ID, documentId)
            .add(Document.COLUMN_DISPLAY_NAME, file.name)
            .add(Document.COLUMN_MIME_TYPE, if (file.isDirectory) Document.MIME_TYPE_DIR
                else URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
            .add(Document.COLUMN_FLAGS, 0)
    }

    private fun file(documentId: String) = File(root, documentId.removePrefix(ROOT_ID).trimStart('/'))

    companion object {
        const val AUTHORITY = "com.norlebex.organizer.stubs.documents"
        private const val ROOT_ID = "root"
        private val COLUMNS = arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS)
        private lateinit var root: File

        /** Registers the provider with Robolectric over [folder] and returns the folder's tree URI. */
        fun register(folder: File): Uri {
            root = folder
            ContentProviderController.of(FolderDocumentsProvider()).create(AUTHORITY)
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT_ID)
        }
    }
}
