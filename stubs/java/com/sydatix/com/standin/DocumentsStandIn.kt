/*
 * Stand-in for the host's storage documents provider (what a folder picker's tree Uri points at):
 * serves the files under `folder` as documents, only as far as CblDocumentStore and
 * CblLibraryActivity use them (child listing, document lookup, opening in the mode asked for).
 * Document ids are "root" for `folder` and "root/<relative path>" below it.
 */
package com.sydatix.com.standin

import android.database.Cursor
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import java.io.File
import java.io.FileNotFoundException

class DocumentsStandIn : DocumentsProvider() {
    override fun onCreate() = true

    override fun queryRoots(projection: Array<out String>?): Cursor =
        MatrixCursor(projection ?: arrayOf(Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE)).apply {
            newRow().add(Root.COLUMN_ROOT_ID, ROOT).add(Root.COLUMN_DOCUMENT_ID, ROOT).add(Root.COLUMN_TITLE, "本机存储")
        }

    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor =
        MatrixCursor(projection ?: COLUMNS).apply { addDocument(this, documentId) }

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(projection ?: COLUMNS).apply {
            fileOf(parentDocumentId).listFiles()?.sortedBy { it.name }?.forEach { addDocument(this, "$parentDocumentId/${it.name}") }
        }

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(documentId), ParcelFileDescriptor.parseMode(mode))

    override fun isChildDocument(parentDocumentId: String, documentId: String) =
        documentId.startsWith("$parentDocumentId/")

    private fun addDocument(cursor: MatrixCursor, documentId: String) {
        val file = fileOf(documentId)
        if (!file.exists()) throw FileNotFoundException(documentId)
        cursor.newRow()
            .add(Document.COLUMN_DOCUMENT_ID, documentId)
            .add(Document.COLUMN_DISPLAY_NAME, file.name)
            .add(Document.COLUMN_MIME_TYPE, if (file.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream")
            .add(Document.COLUMN_SIZE, file.length())
            .add(Document.COLUMN_FLAGS, if (file.isDirectory) 0 else Document.FLAG_SUPPORTS_WRITE or Document.FLAG_SUPPORTS_DELETE)
    }

    private fun fileOf(documentId: String): File {
        require(documentId == ROOT || documentId.startsWith("$ROOT/")) { "unknown document $documentId" }
        return File(folder, documentId.removePrefix(ROOT).trimStart('/'))
    }

    companion object {
        const val AUTHORITY = "com.sydatix.com.standin.documents"
        const val ROOT = "root"
        private val COLUMNS = arrayOf(
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE,
            Document.COLUMN_SIZE, Document.COLUMN_FLAGS
        )

        /** The folder served as the storage root. */
        @Volatile var folder: File = File(System.getProperty("java.io.tmpdir"), "yuejia-documents")
    }
}
