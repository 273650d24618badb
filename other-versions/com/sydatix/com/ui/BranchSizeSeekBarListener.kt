/*
 * Turns seek bar movement into a preview size. Each progress change rewrites the caption and
 * rescales the board through VideoEditorActivity.showBranchSetupDialogResizeBoard. Starting and
 * stopping a drag does nothing.
 */
package com.sydatix.com.ui

import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView

class BranchSizeSeekBarListener internal constructor(
    internal val caption: TextView,
    internal val activity: VideoEditorActivity,
    internal val label: Int,
    internal val board: FrameLayout,
    internal val previewWidth: Int,
    internal val previewHeight: Int
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // 进度 0 对应 25%
        val percent = 25 + progress
        // The caption is the label string, a separator character, the percent and a percent sign.
        caption.setText(activity.getString(label) + "\uff1a" + percent + '%')
        // The scale is percent divided by 100 as a float, so progress 75 gives 100 percent and a
        // factor of 1.0.
        VideoEditorActivity.showBranchSetupDialogResizeBoard(previewWidth, previewHeight, board, percent / 100.0f)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }
}
