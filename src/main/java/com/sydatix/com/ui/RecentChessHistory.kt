/*
 * Keeps a list of recently opened games in app-private storage: an index file of records, plus one
 * snapshot JSON and one JPEG thumbnail per record, named by its UUID id. Calling open registers a
 * key or refreshes it, save writes a game's files and calls open first when the key is unknown,
 * and remove drops a record. The index is read from disk on every call with no cache. Every write
 * goes to a temp file and is then moved into place.
 */
package com.sydatix.com.ui

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal class RecentChessHistory(context: Context) {
    private val directory = File(context.filesDir, "recent_chess").apply { mkdirs() }
    private val indexFile = File(directory, "index.json")

    data class Entry(val id: String, val key: String, val title: String, val openedAt: Long) {
        fun snapshotFile(directory: File) = File(directory, "$id.json")
        fun thumbnailFile(directory: File) = File(directory, "$id.jpg")
    }

    /**
     * If the index is missing or unparsable, this returns an empty list. Records are skipped when
     * their id is not 36 lowercase-hex-or-hyphen characters or their key is blank.
     */
    fun entries(): List<Entry> = runCatching {
        val array = JSONArray(indexFile.readText())
        (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val id = item.optString("id")
            val key = item.optString("key")
            if (!id.matches(Regex("[a-f0-9-]{36}")) || key.isBlank()) null
            else Entry(id, key, item.optString("title"), item.optLong("opened_at"))
        }.sortedByDescending { it.openedAt }
    }.getOrDefault(emptyList())

    /**
     * Reusing the existing id keeps that key's snapshot and thumbnail files attached. A new
     * openedAt moves the entry to the front, and filtering by key leaves at most one record per
     * key.
     */
    fun open(key: String, title: String): Entry {
        val existing = entries().firstOrNull { it.key == key }
        val entry = Entry(existing?.id ?: UUID.randomUUID().toString(), key, title, System.currentTimeMillis())
        writeIndex(entries().filterNot { it.key == key } + entry)
        return entry
    }

    fun save(key: String, title: String, snapshot: JSONObject, thumbnail: Bitmap) {
        val existing = entries().firstOrNull { it.key == key } ?: open(key, title)
        // The copy keeps id and openedAt, so saving never reorders the list.
        val entry = existing.copy(title = title)
        entry.snapshotFile(directory).writeAtomic(snapshot.toString().toByteArray(Charsets.UTF_8))
        val temp = File(directory, "${entry.id}.jpg.tmp")
        temp.outputStream().use { output ->
            check(thumbnail.compress(Bitmap.CompressFormat.JPEG, 96, output))
        }
        temp.replace(entry.thumbnailFile(directory))
        // The index is rewritten only when the title changed. Right after open the title already
        // matches, so there is no second write.
        if (entry != existing) {
            writeIndex(entries().map { if (it.key == key) entry else it })
        }
    }

    fun snapshot(entry: Entry): JSONObject = JSONObject(entry.snapshotFile(directory).readText())
    fun thumbnail(entry: Entry): File = entry.thumbnailFile(directory)
    fun remove(entry: Entry) {
        // The record leaves the index before its files are deleted.
        writeIndex(entries().filterNot { it.id == entry.id })
        entry.snapshotFile(directory).delete()
        entry.thumbnailFile(directory).delete()
    }

    private fun writeIndex(entries: List<Entry>) {
        indexFile.writeAtomic(JSONArray().apply {
            entries.sortedByDescending { it.openedAt }.forEach { entry ->
                put(JSONObject().apply {
                    put("id", entry.id)
                    put("key", entry.key)
                    put("title", entry.title)
                    put("opened_at", entry.openedAt)
                })
            }
        }.toString().toByteArray(Charsets.UTF_8))
    }

    private fun File.writeAtomic(bytes: ByteArray) {
        val temp = File(directory, "$name.tmp")
        temp.writeBytes(bytes)
        temp.replace(this)
    }

    private fun File.replace(target: File) {
        // If the rename fails, the temp file is copied over the target and then deleted.
        if (!renameTo(target)) {
            copyTo(target, overwrite = true)
            delete()
        }
    }
}
