package com.sydatix.com.ui

import android.content.ContentResolver
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract

/** Finds documents inside a folder tree the user granted (ACTION_OPEN_DOCUMENT_TREE). */
object CblDocumentStore {
    /**
     * The document Uri of relativePath ("library.json", "games/1.ubb") inside treeUri, found by
     * walking the tree's children by display name.
     */
    fun resolve(contentResolver: ContentResolver, treeUri: Uri, relativePath: String): Uri {
        var documentId = DocumentsContract.getTreeDocumentId(treeUri)
        for (name in relativePath.replace('\\', '/').split('/').filter { it.isNotEmpty() }) {
            val children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, documentId)
            documentId = contentResolver.query(
                children,
                arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME),
                null as Bundle?, null
            )?.use { cursor ->
                var found: String? = null
                while (found == null && cursor.moveToNext()) {
                    if (cursor.getString(1) == name) found = cursor.getString(0)
                }
                found
            } ?: throw IllegalStateException("棋库中找不到文件：$relativePath")
        }
        return DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId)
    }
}
