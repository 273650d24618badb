/*
 * Gives other apps read-only access, through content URIs, to files that sit directly in the app's
 * cache directory. uriFor in the companion builds a URI whose authority is the package name plus a
 * fixed suffix and whose only path segment is the file name. Every provider callback passes the
 * incoming URI through resolveSharedFile, which checks the authority, the extension and the
 * location before any type, descriptor or metadata is returned. Write operations are accepted but
 * change nothing.
 */
package com.sydatix.com.video

import android.content.ClipDescription
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/**
 * 通过 content 地址只读暴露应用缓存目录中的共享文件（mp4、gif、png、yj）。
 */
internal class VideoShareProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    /**
     * Extensions are matched case-insensitively; resolveSharedFile already limits them to four, so
     * the fallback branch receives only mp4.
     */
    override fun getType(uri: Uri): String {
        val file = resolveSharedFile(uri)
        return when (file.extension.lowercase()) {
            "gif" -> "image/gif"
            "png" -> "image/png"
            "yj" -> "application/octet-stream"
            else -> "video/mp4"
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Any mode other than exactly "r", including "rw" or "w", is rejected with
        // FileNotFoundException.
        if (mode != "r") throw FileNotFoundException("只允许读取共享文件")
        return ParcelFileDescriptor.open(resolveSharedFile(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor {
        if (mode != "r") throw FileNotFoundException("只允许读取共享文件")
        val file = resolveSharedFile(uri)
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        // The asset descriptor spans the whole file, from offset 0 to its current length.
        return AssetFileDescriptor(descriptor, 0, file.length())
    }

    override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?): AssetFileDescriptor {
        if (!ClipDescription.compareMimeTypes(getType(uri), mimeTypeFilter)) {
            throw FileNotFoundException("共享文件类型不匹配")
        }
        return openAssetFile(uri, "r")
    }

    /**
     * Returns the single concrete type when it matches the filter, otherwise null.
     */
    override fun getStreamTypes(uri: Uri, mimeTypeFilter: String): Array<String>? =
        getType(uri).takeIf { ClipDescription.compareMimeTypes(it, mimeTypeFilter) }?.let { arrayOf(it) }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val file = resolveSharedFile(uri)
        // Only display name and size are supported; unknown columns are dropped, and a null
        // projection, or one with no supported column, falls back to both.
        val columns = projection
            ?.filter { it == OpenableColumns.DISPLAY_NAME || it == OpenableColumns.SIZE }
            ?.ifEmpty { listOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE) }
            ?: listOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        // The cursor always holds exactly one row describing the resolved file.
        return MatrixCursor(columns.toTypedArray(), 1).apply {
            addRow(columns.map { column ->
                when (column) {
                    OpenableColumns.DISPLAY_NAME -> file.name
                    OpenableColumns.SIZE -> file.length()
                    else -> null
                }
            })
        }
    }

    /**
     * Mutations are ignored: insert returns null, and delete and update report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    private fun resolveSharedFile(uri: Uri): File {
        val context = context ?: throw FileNotFoundException("应用上下文不可用")
        // Rejects URIs for any authority other than the one uriFor builds.
        if (uri.authority != context.packageName + AUTHORITY_SUFFIX) throw FileNotFoundException("无效的共享地址")
        val requestedName = uri.lastPathSegment.orEmpty()
        if (requestedName.isBlank() || requestedName.substringAfterLast('.', "").lowercase() !in
            setOf("mp4", "gif", "png", "yj")
        ) {
            throw FileNotFoundException("无效的共享文件")
        }
        // Both paths are canonicalised before they are compared, so a name such as ../files/x.mp4
        // resolves outside the cache directory and fails the parent check, as does any file in a
        // subdirectory.
        val cache = context.cacheDir.canonicalFile
        val file = File(cache, requestedName).canonicalFile
        if (file.parentFile != cache || !file.isFile) throw FileNotFoundException("共享文件不存在")
        return file
    }

    companion object {
        private const val AUTHORITY_SUFFIX = ".video-share"

        /**
         * Throws IllegalArgumentException unless the file exists directly in the cache directory;
         * this is the same canonical parent rule resolveSharedFile applies, so a built URI
         * resolves back when its extension is one of the four accepted ones.
         */
        fun uriFor(context: Context, file: File): Uri {
            val cache = context.cacheDir.canonicalFile
            val canonical = file.canonicalFile
            require(canonical.parentFile == cache && canonical.isFile) { "只能分享应用缓存目录中的文件" }
            return Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.packageName + AUTHORITY_SUFFIX)
                .appendPath(canonical.name)
                .build()
        }
    }
}
