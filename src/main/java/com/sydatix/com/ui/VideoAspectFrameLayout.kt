/*
 * Sizes this frame to the largest 9:16 portrait box that fits the space its parent offers, then
 * measures its children against that exact size.
 */
package com.sydatix.com.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class VideoAspectFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
        val availableHeight = MeasureSpec.getSize(heightMeasureSpec)
        // A zero size means there is no bound, so the normal measurement is used.
        if (availableWidth <= 0 || availableHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        // Largest 9:16 box that fits into the available space.
        var width = minOf(availableWidth, availableHeight * VIDEO_WIDTH / VIDEO_HEIGHT)
        var height = minOf(availableHeight, width * VIDEO_HEIGHT / VIDEO_WIDTH)
        // Very small spaces can round down to 0, for example a height of 1 gives a width of 0, so
        // both sides are kept at least 1.
        width = width.coerceAtLeast(1)
        height = height.coerceAtLeast(1)
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
        )
    }

    private companion object {
        const val VIDEO_WIDTH = 9
        const val VIDEO_HEIGHT = 16
    }
}
