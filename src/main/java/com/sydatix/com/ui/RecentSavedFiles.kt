/*
 * Keeps a most-recent-first list of saved documents, storing their URI, display name and save time
 * in one JSON file in app storage. Each change reads the whole list, edits it and writes it back
 * through a temp file.
 */
package com.sydatix.com.ui

import android.content.Context
import android.net.Uri
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

internal class RecentSavedFiles(context: Context) {
    private val indexFile = File(context.filesDir, "recent_saved_files.json")

    data class Entry(val uri: Uri, val name: String, val savedAt: Long)

    /**
     * A missing or corrupt file yields an empty list. Blank URIs are dropped, and the list is
     * sorted newest first.
     */
    fun entries(): List<Entry> = runCatching {
        val array = JSONArray(indexFile.readText())
        (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val uri = item.optString("uri")
            if (uri.isBlank()) null else Entry(Uri.parse(uri), item.optString("name"), item.optLong("saved_at"))
        }.sortedByDescending { it.savedAt }
    }.getOrDefault(emptyList())

    /**
     * Any older record with an equal URI is removed, so saving the same document again moves it to
     * the top instead of adding a duplicate.
     */
    fun record(uri: Uri, name: String) = writeEntries(entries().filterNot { it.uri == uri } + Entry(uri, name, System.currentTimeMillis()))

    fun remove(uri: Uri) = writeEntries(entries().filterNot { it.uri == uri })

    private fun writeEntries(values: List<Entry>) {
        val array = JSONArray()
        values.sortedByDescending { it.savedAt }.forEach { entry ->
            array.put(JSONObject().apply {
                put("uri", entry.uri.toString())
                put("name", entry.name)
                put("saved_at", entry.savedAt)
            })
        }
        // Writing to a temp file first means the list file is only ever replaced whole. If the
        // rename fails, it falls back to copying over the file and deleting the temp file.
        val temp = File(indexFile.parentFile, "${indexFile.name}.tmp")
        temp.writeText(array.toString())
        if (!temp.renameTo(indexFile)) {
            temp.copyTo(indexFile, overwrite = true)
            temp.delete()
        }
    }
}
