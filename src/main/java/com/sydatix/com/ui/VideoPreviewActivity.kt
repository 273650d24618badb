package com.sydatix.com.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.MediaController
import android.widget.Toast
import android.widget.VideoView
import com.sydatix.com.R
import com.sydatix.com.video.GeneratedMediaShare
import java.io.File

class VideoPreviewActivity : Activity() {
    private lateinit var videoFile: File
    private lateinit var videoView: VideoView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_preview)
        videoFile = File(intent.getStringExtra(EXTRA_VIDEO_PATH).orEmpty())
        if (!videoFile.exists()) {
            Toast.makeText(this, R.string.preview_video_missing, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        videoView = findViewById(R.id.generated_video_preview)
        val controller = MediaController(this)
        controller.setAnchorView(videoView)
        videoView.setMediaController(controller)
        videoView.setVideoPath(videoFile.absolutePath)
        videoView.setOnPreparedListener { videoView.start() }
        videoView.setOnCompletionListener { videoView.seekTo(0) }
        findViewById<View>(R.id.back_to_editor).setOnClickListener { finish() }
        findViewById<View>(R.id.share_preview_video).setOnClickListener { shareVideo() }
        findViewById<View>(R.id.save_preview_video).setOnClickListener { chooseSaveLocation() }
    }

    private fun shareVideo() {
        runCatching {
            GeneratedMediaShare.share(
                this,
                videoFile,
                "video/mp4",
                suggestedVideoFileName(),
                getString(R.string.share_video_chooser)
            )
        }.onFailure { error ->
            Toast.makeText(this, getString(R.string.share_video_failed, error.message.orEmpty()), Toast.LENGTH_LONG).show()
        }
    }

    private fun chooseSaveLocation() {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "video/mp4"
            putExtra(Intent.EXTRA_TITLE, suggestedVideoFileName())
        }
        startActivityForResult(intent, SAVE_VIDEO)
    }

    private fun suggestedVideoFileName(): String {
        val safeTitle = intent.getStringExtra(EXTRA_VIDEO_TITLE).orEmpty()
            .replace(Regex(""), "")
            .replace(Regex(""), " ")
            .replace(Regex(""), " ")
            .trim()
            .ifBlank { "" }
            .take(80)
            .trimEnd()
        return if (safeTitle.isBlank()) {
            ""
        } else {
            "$safeTitle"
        }
    }

    @Deprecated("System document picker result")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != SAVE_VIDEO || resultCode != RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        val targetUri = data?.data ?: return
        runCatching {
            contentResolver.openOutputStream(targetUri)?.use { output ->
                videoFile.inputStream().use { input ->
                    input.copyTo(output)
                }
            } ?: error("\u65e0\u6cd5\u5199\u5165\u6587\u4ef6")
        }.onSuccess {
            Toast.makeText(this, R.string.video_saved, Toast.LENGTH_LONG).show()
        }.onFailure { error ->
            Toast.makeText(this, getString(R.string.generation_failed, error.message), Toast.LENGTH_LONG).show()
        }
    }

    override fun onPause() {
        videoView.pause()
        super.onPause()
    }

    companion object {
        const val EXTRA_VIDEO_PATH = "video_path"
        const val EXTRA_VIDEO_TITLE = "video_title"
        private const val SAVE_VIDEO = 9401
    }
}
