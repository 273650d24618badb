/*
 * An HSV colour picker: a saturation and brightness square sits above a hue strip, and the chosen
 * colour is held as three floats. Touches on the square set saturation from x and brightness from
 * y, and touches on the strip set hue. Each down or move redraws the view and reports
 * `selectedColor` through `onColorChanged`. `setColor` loads an ARGB int into the three floats
 * without calling the callback. Drawing and touch share one layout: the hue strip is the bottom
 * 24dp, with a 14dp gap above it.
 */
package com.sydatix.com.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class ColorPickerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    var onColorChanged: ((Int) -> Unit)? = null

    /**
     * Hue is in degrees from 0 to 360; saturation and brightness are fractions from 0 to 1.
     */
    private var hue = 30f
    private var saturation = 0.25f
    private var brightness = 0.88f

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val marker = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f
        color = Color.WHITE
    }

    val selectedColor: Int
        get() = Color.HSVToColor(floatArrayOf(hue, saturation, brightness))

    fun setColor(color: Int) {
        // The array is only a scratch buffer, because `colorToHSV` overwrites all three slots
        // before they are read back.
        floatArrayOf(hue, saturation, brightness).also {
            Color.colorToHSV(color, it)
            hue = it[0]
            saturation = it[1]
            brightness = it[2]
        }
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Asks for 220dp of height; `resolveSize` gives way to an exact or at-most height from the
        // parent.
        val desiredHeight = (220 * resources.displayMetrics.density).toInt()
        setMeasuredDimension(width, resolveSize(desiredHeight, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        // For example, with density 2 and a height of 440px, hueTop is 392 and squareHeight is
        // 364.
        val hueTop = height - 24 * resources.displayMetrics.density
        val squareHeight = hueTop - 14 * resources.displayMetrics.density

        val width = this.width.toFloat()
        val hueColor = Color.HSVToColor(floatArrayOf(hue, 1f, 1f))
        paint.shader = LinearGradient(0f, 0f, width, 0f, Color.WHITE, hueColor, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, width, squareHeight, paint)
        // Drawn over the white-to-hue pass, this transparent-to-black pass darkens toward the
        // bottom, so x maps to saturation and y to brightness.
        paint.shader = LinearGradient(0f, 0f, 0f, squareHeight, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, width, squareHeight, paint)

        paint.shader = LinearGradient(
            0f, 0f, width, 0f,
            intArrayOf(Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED),
            null,
            Shader.TileMode.CLAMP
        )
        canvas.drawRect(0f, hueTop, width, height.toFloat(), paint)
        paint.shader = null

        // The marker is the inverse of the touch mapping: brightness 1 sits at the top edge of the
        // square.
        canvas.drawCircle(saturation * this.width, (1f - brightness) * squareHeight, 7f, marker)
        canvas.drawLine(hue / 360f * this.width, hueTop, hue / 360f * this.width, height.toFloat(), marker)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN || event.actionMasked == MotionEvent.ACTION_MOVE) {
            val hueTop = height - 24 * resources.displayMetrics.density
            val squareHeight = hueTop - 14 * resources.displayMetrics.density
            // A touch in the gap between the square and the strip changes nothing, but it still
            // redraws and reports the colour.
            if (event.y <= squareHeight) {
                saturation = (event.x / width).coerceIn(0f, 1f)
                brightness = (1f - event.y / squareHeight).coerceIn(0f, 1f)
            } else if (event.y >= hueTop) {
                hue = (event.x / width * 360f).coerceIn(0f, 360f)
            }
            invalidate()
            onColorChanged?.invoke(selectedColor)
        }
        // Returns true for every event so that move events keep arriving after the down.
        return true
    }
}
