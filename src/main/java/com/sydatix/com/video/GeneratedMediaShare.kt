/*
 * Shares generated media through the system share chooser. The File overload turns the file into a
 * content URI with VideoShareProvider and hands it to the Uri overload. That overload builds an
 * ACTION_SEND intent, grants read access to each package that resolves it plus a fixed set, then
 * opens a chooser carrying the same clip data and grant flag.
 */
package com.sydatix.com.video

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import java.io.File

/**
 * 统一封装本应用生成媒体的分享入口。
 * 媒体内容统一由 [VideoShareProvider] 通过只读 content:// 暴露。
 */
internal object GeneratedMediaShare {

    // 即使未出现在查询结果中，也为这些常用应用授予读取权限
    private val commonTencentTargets = setOf(
        "com.tencent.mm",
        "com.tencent.mobileqq"
    )

    fun share(
        activity: Activity,
        file: File,
        intentMimeType: String,
        subject: String,
        chooserTitle: String
    ) {
        // The file's own name becomes the clip label.
        share(
            activity = activity,
            uri = VideoShareProvider.uriFor(activity, file),
            displayName = file.name,
            intentMimeType = intentMimeType,
            subject = subject,
            chooserTitle = chooserTitle
        )
    }

    fun share(
        activity: Activity,
        uri: Uri,
        displayName: String,
        intentMimeType: String,
        subject: String,
        chooserTitle: String
    ) {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = intentMimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, subject)
            // The read-grant flag applies to URIs carried in clip data, so the stream URI is
            // repeated here.
            clipData = ClipData.newUri(activity.contentResolver, displayName, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        val resolvedTargets = activity.packageManager
            .queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY)
            .mapNotNull { it.activityInfo?.packageName }

        (resolvedTargets.toSet() + commonTencentTargets).forEach { packageName ->
            runCatching {
                activity.grantUriPermission(
                    packageName,
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
        }

        // Copying the clip data and flag onto the chooser lets the grant pass through it to the
        // chosen target.
        val chooser = Intent.createChooser(shareIntent, chooserTitle).apply {
            clipData = shareIntent.clipData
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(chooser)
    }
}
