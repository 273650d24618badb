package com.sydatix.com.ui

import android.net.Uri
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.sydatix.com.video.StillVideoEncoder
import java.io.File

class VideoGenerationRunnable(
    val activity: VideoGenerationActivity,
    val range: IntRange,
    val index: Int,
    val showSubtitles: Boolean,
    val enabled: Boolean,
    val volume: Float,
    val title: String,
    val narration: String,
    val musicPath: String,
    val outputName: String,
    val durationMs: Long,
    val loopAudio: Boolean,
    val keepAudio: Boolean,
    val sentences: List<*>,
    val stretch: Boolean,
    val muted: Boolean,
    val width: Int,
    val sceneFile: File,
    val height: Int,
    val fps: Int,
    val subtitleStyle: StillVideoEncoder.SubtitleStyle,
    val fontSize: Int,
    val audioUri: Uri,
    val outputFile: File,
    val speed: Float,
    val position: Int,
    val ready: Boolean,
    val statusView: TextView,
    val progressBar: ProgressBar,
    val actionButton: Button
) : Runnable {
    override fun run() = VideoGenerationActivity.run(activity, range, index, showSubtitles, enabled, volume, title, narration, musicPath, outputName, durationMs, loopAudio, keepAudio, sentences, stretch, muted, width, sceneFile, height, fps, subtitleStyle, fontSize, audioUri, outputFile, speed, position, ready, statusView, progressBar, actionButton)
}
