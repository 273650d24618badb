/*
 * A drawable that fills its bounds with a solid colour, then draws the bitmap scaled uniformly to
 * fit inside and centred, so the fill shows as bars on the sides the image does not reach. Alpha
 * applies to both the fill and the image; a colour filter applies only to the image.
 */
package com.sydatix.com.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

class FitCenterBitmapDrawable(
    private val bitmap: Bitmap,
    fillColor: Int
) : Drawable() {

    private val imagePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val fillPaint = Paint().apply {
        color = fillColor
    }

    override fun draw(canvas: Canvas) {
        // An empty bitmap or empty bounds draws nothing, which also avoids dividing by a zero
        // bitmap size.
        if (bitmap.width <= 0 || bitmap.height <= 0 || bounds.isEmpty) return

        canvas.drawRect(bounds, fillPaint)

        // The smaller ratio makes the image fit. For 400x300 bounds and a 200x200 bitmap, the
        // scale is min(2, 1.5) = 1.5, giving 300x300 at a left offset of 50 and a top offset of 0.
        val scale = minOf(
            bounds.width().toFloat() / bitmap.width,
            bounds.height().toFloat() / bitmap.height
        )
        val width = bitmap.width * scale
        val height = bitmap.height * scale
        val left = bounds.left + (bounds.width() - width) / 2f
        val top = bounds.top + (bounds.height() - height) / 2f
        canvas.drawBitmap(
            bitmap,
            null,
            RectF(left, top, left + width, top + height),
            imagePaint
        )
    }

    override fun setAlpha(alpha: Int) {
        imagePaint.alpha = alpha
        fillPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        imagePaint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int =
        // The fill covers the whole bounds, so only its alpha decides whether anything shows through.
        if (fillPaint.alpha == 255) PixelFormat.OPAQUE else PixelFormat.TRANSLUCENT
}
