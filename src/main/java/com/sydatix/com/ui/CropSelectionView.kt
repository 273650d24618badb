/*
 * A crop overlay that shades everything outside a selection rectangle and lets the user drag a
 * corner or move the whole rectangle. The selection is kept twice: in pixels in `selection` for
 * drawing and hit tests, and as fractions of the view in `savedNormalized`. The fractions are used
 * until the view has a size and rebuild the pixels on each size change. A touch down picks a drag
 * mode and each move applies the finger's delta. Every move, and an up or cancel after a drag,
 * copies the pixels back into fractions and reports them. `cropRect` maps those fractions onto a
 * source image size.
 */
package com.sydatix.com.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot
import kotlin.math.roundToInt

class CropSelectionView(
    context: Context
) : View(context) {

    var onSelectionChanged: ((RectF) -> Unit)? = null

    private val selection = RectF()
    /**
     * Starts at 8% to 92% of the view on both axes.
     */
    private val savedNormalized = RectF(DEFAULT_LEFT, DEFAULT_TOP, DEFAULT_RIGHT, DEFAULT_BOTTOM)
    private val shadePaint = Paint().apply { color = Color.argb(125, 0, 0, 0) }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = dp(2f)
    }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(198, 75, 49)
        style = Paint.Style.FILL
    }
    private val handleOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = dp(2f)
    }
    private val handleRadius = dp(9f)
    /**
     * The touch target is much larger than the drawn 9dp handle, so corners are easy to grab.
     */
    private val handleTouchRadius = dp(32f)

    private var dragMode = DragMode.NONE
    private var lastX = 0f
    private var lastY = 0f

    init {
        isClickable = true
        // The raised elevation draws this view above siblings that sit at a lower elevation.
        elevation = dp(24f)
    }

    fun setNormalizedSelection(left: Float, top: Float, right: Float, bottom: Float) {
        savedNormalized.set(
            left.coerceIn(0f, 1f),
            top.coerceIn(0f, 1f),
            right.coerceIn(0f, 1f),
            bottom.coerceIn(0f, 1f)
        )
        // Once clamped, an inverted or zero-size input, for example left 0.9 and right 0.2, falls
        // back to the default rectangle.
        if (savedNormalized.width() <= 0f || savedNormalized.height() <= 0f) {
            savedNormalized.set(DEFAULT_LEFT, DEFAULT_TOP, DEFAULT_RIGHT, DEFAULT_BOTTOM)
        }
        updatePixelsFromNormalized()
    }

    fun normalizedSelection(): RectF {
        // Before layout the pixel rectangle is meaningless, so a copy of the saved fractions is
        // returned.
        if (width <= 0 || height <= 0) return RectF(savedNormalized)
        return RectF(
            selection.left / width,
            selection.top / height,
            selection.right / width,
            selection.bottom / height
        )
    }

    fun cropRect(sourceWidth: Int, sourceHeight: Int): Rect {
        val normalized = normalizedSelection()
        // For a 1000x500 source and the default fractions, this gives Rect(80, 40, 920, 460). The
        // clamps keep the result at least 2px wide and 2px tall.
        val left = (normalized.left * sourceWidth).roundToInt().coerceIn(0, sourceWidth - 2)
        val top = (normalized.top * sourceHeight).roundToInt().coerceIn(0, sourceHeight - 2)
        val right = (normalized.right * sourceWidth).roundToInt().coerceIn(left + 2, sourceWidth)
        val bottom = (normalized.bottom * sourceHeight).roundToInt().coerceIn(top + 2, sourceHeight)
        return Rect(left, top, right, bottom)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Rebuilding from fractions keeps the selection in the same relative place after a resize.
        updatePixelsFromNormalized()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Four bands cover top, bottom, left and right without overlapping, so no area is shaded
        // twice.
        canvas.drawRect(0f, 0f, width.toFloat(), selection.top, shadePaint)
        canvas.drawRect(0f, selection.bottom, width.toFloat(), height.toFloat(), shadePaint)
        canvas.drawRect(0f, selection.top, selection.left, selection.bottom, shadePaint)
        canvas.drawRect(selection.right, selection.top, width.toFloat(), selection.bottom, shadePaint)
        canvas.drawRect(selection, borderPaint)
        corners().forEach { (x, y) ->
            canvas.drawCircle(x, y, handleRadius, handlePaint)
            canvas.drawCircle(x, y, handleRadius, handleOutlinePaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragMode = hitMode(event.x, event.y)
                // Keeps a scrolling parent from taking over the gesture during a drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                lastX = event.x
                lastY = event.y
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // A down outside the selection and its corners starts no drag, but the events are
                // still consumed.
                if (dragMode == DragMode.NONE) return true
                // The deltas are measured from the previous event, not from the down point.
                updateSelection(event.x - lastX, event.y - lastY)
                lastX = event.x
                lastY = event.y
                notifySelectionChanged()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val changed = dragMode != DragMode.NONE
                dragMode = DragMode.NONE
                parent?.requestDisallowInterceptTouchEvent(false)
                // A tap that dragged nothing reports no change.
                if (changed) notifySelectionChanged()
                performClick()
                return true
            }
        }
        // Other actions, such as extra pointers, are claimed only while a drag is active.
        return dragMode != DragMode.NONE
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    private fun hitMode(x: Float, y: Float): DragMode {
        // Corners are tested in the order of `corners()`, and the first within reach wins. So on a
        // small selection with overlapping touch circles, the earlier corner takes the touch, and
        // a corner hit just outside the rectangle beats MOVE.
        corners().forEachIndexed { index, corner ->
            if (hypot(x - corner.first, y - corner.second) <= handleTouchRadius) {
                return arrayOf(DragMode.TOP_LEFT, DragMode.TOP_RIGHT, DragMode.BOTTOM_LEFT, DragMode.BOTTOM_RIGHT)[index]
            }
        }
        return if (selection.contains(x, y)) DragMode.MOVE else DragMode.NONE
    }

    private fun updateSelection(dx: Float, dy: Float) {
        // Corner drags keep each side at least 64dp where the view leaves room for it. MOVE clamps
        // the delta so the rectangle stays inside the view without changing its size.
        val minSize = dp(64f)
        when (dragMode) {
            DragMode.MOVE -> {
                // For example, with left at 10px and dx at -30, the move is cut to -10, so the
                // edge stops at 0 and the size stays the same.
                val adjustedDx = dx.coerceIn(-selection.left, width - selection.right)
                val adjustedDy = dy.coerceIn(-selection.top, height - selection.bottom)
                selection.offset(adjustedDx, adjustedDy)
            }
            DragMode.TOP_LEFT -> {
                // If the right edge is within minSize of 0, for example right 40px with a minSize
                // of 128px, the upper bound becomes 0 and left is pinned there.
                selection.left = (selection.left + dx).coerceIn(0f, (selection.right - minSize).coerceAtLeast(0f))
                selection.top = (selection.top + dy).coerceIn(0f, (selection.bottom - minSize).coerceAtLeast(0f))
            }
            DragMode.TOP_RIGHT -> {
                // The mirror of the case above: if left is within minSize of the view width, the
                // lower bound is capped at the width and right is pinned to the edge.
                selection.right = (selection.right + dx).coerceIn((selection.left + minSize).coerceAtMost(width.toFloat()), width.toFloat())
                selection.top = (selection.top + dy).coerceIn(0f, (selection.bottom - minSize).coerceAtLeast(0f))
            }
            DragMode.BOTTOM_LEFT -> {
                selection.left = (selection.left + dx).coerceIn(0f, (selection.right - minSize).coerceAtLeast(0f))
                selection.bottom = (selection.bottom + dy).coerceIn((selection.top + minSize).coerceAtMost(height.toFloat()), height.toFloat())
            }
            DragMode.BOTTOM_RIGHT -> {
                selection.right = (selection.right + dx).coerceIn((selection.left + minSize).coerceAtMost(width.toFloat()), width.toFloat())
                selection.bottom = (selection.bottom + dy).coerceIn((selection.top + minSize).coerceAtMost(height.toFloat()), height.toFloat())
            }
            DragMode.NONE -> Unit
        }
        invalidate()
    }

    private fun notifySelectionChanged() {
        val normalized = normalizedSelection()
        // Saving here means a later size change restores the latest selection rather than the
        // initial one.
        savedNormalized.set(normalized)
        onSelectionChanged?.invoke(RectF(normalized))
    }

    private fun updatePixelsFromNormalized() {
        // Before layout this does nothing; `onSizeChanged` calls it again once the view has a
        // size.
        if (width <= 0 || height <= 0) return
        selection.set(
            savedNormalized.left * width,
            savedNormalized.top * height,
            savedNormalized.right * width,
            savedNormalized.bottom * height
        )
        invalidate()
    }

    /**
     * The order top-left, top-right, bottom-left, bottom-right must match the DragMode array in
     * `hitMode`.
     */
    private fun corners(): Array<Pair<Float, Float>> = arrayOf(
        selection.left to selection.top,
        selection.right to selection.top,
        selection.left to selection.bottom,
        selection.right to selection.bottom
    )

    private fun dp(value: Float): Float = value * resources.displayMetrics.density

    private enum class DragMode {
        NONE, MOVE, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    }

    private companion object {
        const val DEFAULT_LEFT = 0.08f
        const val DEFAULT_TOP = 0.08f
        const val DEFAULT_RIGHT = 0.92f
        const val DEFAULT_BOTTOM = 0.92f
    }
}
