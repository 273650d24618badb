/*
 * Keeps a shared brightness value, its label and a board preview in step as the seek bar moves.
 */
package com.sydatix.com.ui

import android.widget.SeekBar
import android.widget.TextView

import com.sydatix.com.R

import kotlin.jvm.internal.Ref

class MoveBrightnessSeekBarListener internal constructor(private val selectedBrightness: Ref.IntRef, private val brightnessLabel: TextView, private val activity: MainActivity, private val preview: ChessBoardView) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Written to the shared IntRef so the creator can read the last value, for example 40
        // after the bar is dragged to 40.
        selectedBrightness.element = progress
        brightnessLabel.setText(activity.getString(R.string.move_glow_brightness, progress))
        // The preview updates on every change, whether it comes from the user or is set in code.
        preview.setMoveGlowBrightness(progress)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
