/*
 * Saves a VideoSceneData as one JSON object in a file and rebuilds it from that file. write
 * normalises the data, stores every field under a fixed key, and swaps the result in through a
 * temporary file beside the target. read parses the file back, fills absent keys with empty arrays
 * or fixed defaults, and normalises again, so both directions pass through normalized(). A corrupt
 * or missing file yields null rather than an exception.
 */
package com.sydatix.com.ui

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * 把视频场景数据保存为 JSON 文件，并能从该文件读回同一份数据。
 */
internal object VideoSceneStore {
    fun write(file: File, source: VideoSceneData): File {
        // Normalising before serialising means the stored JSON already matches what read rebuilds
        // after its own normalized() call.
        val data = source.normalized()
        // Creates any missing parent directories; the method returns the same File it was given,
        // so callers can chain on the destination.
        file.parentFile?.mkdirs()
        val json = JSONObject().apply {
            put("fens", JSONArray(data.fens))
            put("narrations", JSONArray(data.narrations))
            put("moveNarrations", JSONArray(data.moveNarrations))
            // BooleanArray and IntArray fields are appended element by element, while List fields
            // go through JSONArray's collection constructor.
            put("captures", JSONArray().also { array -> data.captures.forEach(array::put) })
            put("moveSounds", JSONArray().also { array -> data.moveSounds.forEach(array::put) })
            put("voicePaths", JSONArray(data.voicePaths))
            put("imagePaths", JSONArray(data.imagePaths))
            put("branchOriginFens", JSONArray(data.branchOriginFens))
            put("branchOriginMoves", JSONArray(data.branchOriginMoves))
            put("branchPointMoves", JSONArray(data.branchPointMoves))
            put("spokenNarrations", JSONArray(data.spokenNarrations))
            put("spokenMoveNarrations", JSONArray(data.spokenMoveNarrations))
            put("lastMoveIndexes", JSONArray().also { array -> data.lastMoveIndexes.forEach(array::put) })
            put("lastMoveFromIndexes", JSONArray().also { array -> data.lastMoveFromIndexes.forEach(array::put) })
            put("interludeMinimumMs", JSONArray().also { array -> data.interludeMinimumMs.forEach(array::put) })
            put("mainSceneCount", data.mainSceneCount)
            put("framePaths", JSONArray(data.framePaths))
            put("boardOnly", data.boardOnly)
            // Float ratios are widened to Double so they are stored as JSON numbers; read narrows
            // them back with toFloat.
            put("subtitleLeftRatio", data.subtitleLeftRatio.toDouble())
            put("subtitleTopRatio", data.subtitleTopRatio.toDouble())
            put("subtitleRightRatio", data.subtitleRightRatio.toDouble())
            put("subtitleBottomRatio", data.subtitleBottomRatio.toDouble())
        }
        // The JSON is first written to "<name>.tmp" beside the target, so the target is replaced
        // only after the full text is on disk.
        val partial = File(file.parentFile, "${file.name}.tmp")
        partial.writeText(json.toString())
        // An existing target must be deleted before the rename; if deletion fails, check throws
        // IllegalStateException and the temporary file is left behind.
        check(!file.exists() || file.delete()) { "无法更新视频棋谱缓存" }
        // When renameTo reports failure, the temporary content is copied over the target and the
        // temporary file is removed.
        if (!partial.renameTo(file)) {
            partial.copyTo(file, overwrite = true)
            partial.delete()
        }
        return file
    }

    /**
     * Returns null for a null path, for a path that is not a regular file, or for any exception
     * while reading or parsing, because runCatching turns it into getOrNull.
     */
    fun read(path: String?): VideoSceneData? {
        val file = path?.let(::File)?.takeIf(File::isFile) ?: return null
        return runCatching {
            val json = JSONObject(file.readText())
            // Missing keys become empty lists or arrays; mainSceneCount falls back to 1, boardOnly
            // to false, and each subtitle ratio to its fixed default.
            VideoSceneData(
                fens = json.stringList("fens"),
                narrations = json.stringList("narrations"),
                moveNarrations = json.stringList("moveNarrations"),
                captures = json.booleanArray("captures"),
                moveSounds = json.booleanArray("moveSounds"),
                lastMoveIndexes = json.intArray("lastMoveIndexes"),
                mainSceneCount = json.optInt("mainSceneCount", 1),
                lastMoveFromIndexes = json.intArray("lastMoveFromIndexes"),
                framePaths = json.stringList("framePaths"),
                boardOnly = json.optBoolean("boardOnly", false),
                subtitleLeftRatio = json.optDouble("subtitleLeftRatio", 0.03).toFloat(),
                subtitleTopRatio = json.optDouble("subtitleTopRatio", 0.75).toFloat(),
                subtitleRightRatio = json.optDouble("subtitleRightRatio", 0.97).toFloat(),
                subtitleBottomRatio = json.optDouble("subtitleBottomRatio", 0.982).toFloat(),
                interludeMinimumMs = json.intArray("interludeMinimumMs"),
                voicePaths = json.stringList("voicePaths"),
                imagePaths = json.stringList("imagePaths"),
                branchOriginFens = json.stringList("branchOriginFens"),
                branchOriginMoves = json.stringList("branchOriginMoves"),
                branchPointMoves = json.stringList("branchPointMoves"),
                spokenNarrations = json.stringList("spokenNarrations"),
                spokenMoveNarrations = json.stringList("spokenMoveNarrations"),
            ).normalized()
        }.getOrNull()
    }

    /**
     * A missing key or a non-array value yields an empty list; each element is read with
     * optString, so a number such as 3 becomes "3".
     */
    private fun JSONObject.stringList(key: String): List<String> =
        optJSONArray(key)?.let { array -> List(array.length(), array::optString) }.orEmpty()

    /**
     * Elements that are not booleans read as false, e.g. [true, 1] gives [true, false].
     */
    private fun JSONObject.booleanArray(key: String): BooleanArray =
        optJSONArray(key)?.let { array ->
            BooleanArray(array.length()) { index -> array.optBoolean(index) }
        } ?: BooleanArray(0)

    /**
     * Non-numeric elements fall back to -1, e.g. [4, "x"] becomes [4, -1].
     */
    private fun JSONObject.intArray(key: String): IntArray =
        optJSONArray(key)?.let { array ->
            IntArray(array.length()) { index -> array.optInt(index, -1) }
        } ?: IntArray(0)
}
