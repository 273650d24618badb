package com.sydatix.com.ui

import android.content.ContentResolver
import android.net.Uri

object CblDocumentStore {
    fun resolve(contentResolver: ContentResolver, treeUri: Uri, relativePath: String): Uri =
        throw UnsupportedOperationException("Records and libraries (issue 4)")
}
