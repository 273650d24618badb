/*
 * Packs a game tree (JSON) and the voice and image files its moves reference into one zip archive,
 * and unpacks such an archive back into a game whose media are copied into a local directory.
 * write walks the move tree to collect file names, stores a format/version envelope as game.json,
 * and stores each file under media/. read streams every entry into a temporary staging folder
 * under size limits and checks the envelope. It then copies each referenced file under a fresh
 * random name and rewrites the move fields to match. Both directions share visitMoves for a
 * depth-first pass from root through its children.
 */
package com.sydatix.com.chess

import java.io.BufferedOutputStream
import java.io.File
import java.io.InputStream
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONObject

internal object YjProjectFile {
    private const val FORMAT = "yuejia-project"
    private const val VERSION = 1
    private const val MAX_ENTRY_BYTES = 32L * 1024 * 1024
    private const val MAX_PROJECT_BYTES = 512L * 1024 * 1024
    /**
     * Only names made of letters, digits, underscores or hyphens, ending in m4a or jpg, match, so
     * a name can never hold a slash and cannot point outside the media or staging folders.
     */
    private val mediaName = Regex("[A-Za-z0-9_-]+\\.(m4a|jpg)")

    fun write(game: JSONObject, mediaDirectory: File, target: File) {
        // A linked set keeps each name once, in first-seen order, so a file shared by several
        // moves is stored only once.
        val referenced = linkedSetOf<String>()
        visitMoves(game.getJSONObject("root")) { move ->
            listOf("voiceFile", "imageFile").forEach { key ->
                val value = move.optString(key)
                if (value.isNotBlank()) referenced += value
            }
        }
        target.parentFile?.mkdirs()
        ZipOutputStream(BufferedOutputStream(target.outputStream())).use { zip ->
            val envelope = JSONObject().apply {
                put("format", FORMAT)
                put("version", VERSION)
                put("game", game)
            }
            zip.putNextEntry(ZipEntry("game.json"))
            zip.write(envelope.toString().toByteArray(Charsets.UTF_8))
            zip.closeEntry()
            referenced.forEach { name ->
                require(mediaName.matches(name)) { "素材文件名不正确" }
                val source = File(mediaDirectory, name)
                require(source.isFile) { "棋步素材已丢失：$name" }
                require(source.length() <= MAX_ENTRY_BYTES) { "单个素材超过 32 MB" }
                zip.putNextEntry(ZipEntry("media/$name"))
                source.inputStream().buffered().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }

    fun read(source: InputStream, mediaDirectory: File, stagingRoot: File): JSONObject {
        val staging = File(stagingRoot, "yj_import_${UUID.randomUUID()}")
        staging.mkdirs()
        val copiedMedia = mutableListOf<File>()
        try {
            var game: File? = null
            val media = linkedMapOf<String, File>()
            var total = 0L
            ZipInputStream(source.buffered()).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    val name = entry.name
                    // Any directory entry, any other name, or a media name failing the pattern
                    // aborts the whole import.
                    check(!entry.isDirectory && (name == "game.json" || name.startsWith("media/") && mediaName.matches(name.removePrefix("media/")))) { "不是有效的 .yj 棋谱文件" }
                    // Entries are saved under random names, never under the name taken from the
                    // archive.
                    val file = File(staging, UUID.randomUUID().toString())
                    var entryBytes = 0L
                    file.outputStream().buffered().use { output ->
                        val buffer = ByteArray(8 * 1024)
                        while (true) {
                            val count = zip.read(buffer)
                            if (count < 0) break
                            entryBytes += count
                            total += count
                            // Limits count the bytes actually decompressed: a 40 MB entry throws
                            // once its running count passes 32 MB, and all entries together may
                            // not pass 512 MB.
                            require(entryBytes <= MAX_ENTRY_BYTES && total <= MAX_PROJECT_BYTES) { ".yj 文件过大" }
                            output.write(buffer, 0, count)
                        }
                    }
                    if (name == "game.json") {
                        require(game == null) { "重复的棋谱信息" }
                        game = file
                    } else {
                        // put returns the file already stored under that key, so a second entry
                        // with the same media name is rejected.
                        require(media.put(name.removePrefix("media/"), file) == null) { "重复的素材文件" }
                    }
                    zip.closeEntry()
                }
            }
            val envelope = JSONObject(requireNotNull(game) { "缺少棋谱信息" }.readText())
            require(envelope.optString("format") == FORMAT && envelope.optInt("version") == VERSION) { "不支持这个 .yj 棋谱版本" }
            val imported = envelope.getJSONObject("game")
            mediaDirectory.mkdirs()
            val renamed = linkedMapOf<String, String>()
            visitMoves(imported.getJSONObject("root")) { move ->
                listOf("voiceFile", "imageFile").forEach { key ->
                    val old = move.optString(key)
                    if (old.isBlank()) return@forEach
                    require(mediaName.matches(old)) { "素材文件名不正确" }
                    // renamed maps each archive name to its new local name, so two moves that both
                    // use "a.jpg" get one copy and the same "<uuid>.jpg".
                    val current = renamed.getOrPut(old) {
                        val entry = media[old] ?: throw IllegalArgumentException("缺少棋步素材：$old")
                        val next = File(mediaDirectory, "${UUID.randomUUID()}.${old.substringAfterLast('.')}")
                        entry.copyTo(next)
                        copiedMedia += next
                        next.name
                    }
                    move.put(key, current)
                }
            }
            return imported
        } catch (error: Exception) {
            // Only files already copied into mediaDirectory are removed here, and staging is
            // deleted in finally either way.
            copiedMedia.forEach { it.delete() }
            throw error
        } finally { staging.deleteRecursively() }
    }

    /**
     * Pre-order: the node itself first, then each child in array order; a node without a children
     * array is a leaf.
     */
    private fun visitMoves(node: JSONObject, action: (JSONObject) -> Unit) {
        action(node)
        node.optJSONArray("children")?.let { children ->
            repeat(children.length()) { visitMoves(children.getJSONObject(it), action) }
        }
    }
}
