/*
 * Shows a bitmap scaled to fit and centred, overlays an adjustable board grid with two palace
 * crosses, and lets the user move the grid's top-left and bottom-right corners by dragging or by
 * whole-pixel nudges. onSizeChanged must run first: it lays out imageRect and seeds gridRect, and
 * every later step reads those two rects. A touch within touchRadius of a corner makes it both the
 * drag target and the corner that nudgeSelected moves. moveCorner is the only path that changes
 * gridRect after layout, and normalizedGridBounds reports the result as fractions of the displayed
 * image.
 */
package com.sydatix.com.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot

class BoardCalibrationView(context: Context, private val bitmap: Bitmap) : View(context) {
    private val imageRect = RectF()
    private val gridRect = RectF()
    private val imagePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(200, 82, 218, 145); strokeWidth = resources.displayMetrics.density * 1.5f; style = Paint.Style.STROKE
    }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(220, 219, 94, 55); style = Paint.Style.FILL }
    private val plusPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; strokeWidth = resources.displayMetrics.density * 2f; strokeCap = Paint.Cap.ROUND }
    private val density = resources.displayMetrics.density
    /**
     * -1 means no drag is in progress; 0 or 1 only while a finger holds that corner, unlike
     * selectedCorner, which persists after the finger lifts.
     */
    private var activeCorner = -1
    /**
     * Previous touch position, so each MOVE event applies only the delta since the last event.
     */
    private var lastTouchX = 0f
    private var lastTouchY = 0f

    // Distance from a corner within which a touch grabs it.
    private val touchRadius = 42f * density

    // Fine adjustment: finger movement is multiplied by this factor while dragging a corner.
    private val dragSensitivity = 0.45f

    /** Index of the currently selected corner: 0 = top-left, 1 = bottom-right. */
    var selectedCorner = 0
        /**
         * Outside code changes it only through selectCorner, which checks the range and notifies
         * the listener.
         */
        private set

    /** Called whenever a corner is selected. */
    var onSelectedCornerChanged: ((Int) -> Unit)? = null

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Fit-inside scale: a 1000×1200 view and a 500×800 bitmap give min(2.0, 1.5) = 1.5, so the
        // image is 750×1200 at left 125, top 0.
        val scale = minOf(w / bitmap.width.toFloat(), h / bitmap.height.toFloat())
        val imageWidth = bitmap.width * scale
        val imageHeight = bitmap.height * scale
        val left = (w - imageWidth) / 2f
        val top = (h - imageHeight) / 2f
        imageRect.set(left, top, left + imageWidth, top + imageHeight)
        // The starting grid sits 8% in from the sides and 6% from top and bottom, e.g. 60 px on a
        // 750-px-wide image; this reruns on every size change and discards earlier adjustments.
        val horizontalInset = imageWidth * 0.08f
        val verticalInset = imageHeight * 0.06f
        gridRect.set(imageRect.left + horizontalInset, imageRect.top + verticalInset, imageRect.right - horizontalInset, imageRect.bottom - verticalInset)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.rgb(226, 226, 205))
        canvas.drawBitmap(bitmap, null, imageRect, imagePaint)
        // Nine vertical lines at x/8 make 8 columns and ten horizontal lines at y/9 make 9 rows,
        // giving 9×10 intersections.
        repeat(9) { x -> val px = gridRect.left + gridRect.width() * x / 8f; canvas.drawLine(px, gridRect.top, px, gridRect.bottom, gridPaint) }
        repeat(10) { y -> val py = gridRect.top + gridRect.height() * y / 9f; canvas.drawLine(gridRect.left, py, gridRect.right, py, gridPaint) }
        // Palaces cover rows 0–2 and 7–9.
        drawPalace(canvas, 0); drawPalace(canvas, 7)
        drawHandle(canvas, gridRect.left, gridRect.top, selectedCorner == 0)
        drawHandle(canvas, gridRect.right, gridRect.bottom, selectedCorner == 1)
    }

    /**
     * Draws an X across columns 3–5 and the two rows below startY.
     */
    private fun drawPalace(canvas: Canvas, startY: Int) {
        val left = gridRect.left + gridRect.width() * 3f / 8f
        val right = gridRect.left + gridRect.width() * 5f / 8f
        val top = gridRect.top + gridRect.height() * startY / 9f
        val bottom = gridRect.top + gridRect.height() * (startY + 2) / 9f
        canvas.drawLine(left, top, right, bottom, gridPaint)
        canvas.drawLine(right, top, left, bottom, gridPaint)
    }

    private fun drawHandle(canvas: Canvas, x: Float, y: Float, selected: Boolean) {
        // The selected handle is drawn larger, 19 dp instead of 16 dp.
        val radius = (if (selected) 19f else 16f) * density
        canvas.drawCircle(x, y, radius, handlePaint)
        val arm = radius * 0.35f
        canvas.drawLine(x - arm, y, x + arm, y, plusPaint)
        canvas.drawLine(x, y - arm, x, y + arm, plusPaint)
    }

    /** Select a corner (0 = top-left, 1 = bottom-right) and notify the listener. */
    fun selectCorner(corner: Int) {
        // Out-of-range values are ignored and the listener is not called; a valid value notifies
        // it even if that corner was already selected.
        if (corner !in 0..1) return
        selectedCorner = corner
        onSelectedCornerChanged?.invoke(corner)
        invalidate()
    }

    /**
     * Nudge the selected corner by whole bitmap pixels, converted to the
     * corresponding distance on screen.
     */
    fun nudgeSelected(dxPixels: Int, dyPixels: Int) {
        // Before layout there is no screen mapping for bitmap pixels, so nudges are ignored.
        if (imageRect.isEmpty) return
        // Converts bitmap pixels to screen distance, e.g. a 750-px-wide image of a 500-px bitmap
        // turns a 1-px nudge into 1.5 screen px.
        val dxScreen = dxPixels * imageRect.width() / bitmap.width
        val dyScreen = dyPixels * imageRect.height() / bitmap.height
        moveCorner(selectedCorner, dxScreen, dyScreen)
    }

    /** Move one corner of the grid by (dx, dy) screen pixels, clamped to the image and a minimum grid size. */
    private fun moveCorner(corner: Int, dx: Float, dy: Float) {
        // The minimum grid size of 40×45 dp is capped at half the image, so a small image still
        // leaves room between the clamp bounds.
        val minWidth = minOf(40f * density, imageRect.width() / 2f)
        val minHeight = minOf(45f * density, imageRect.height() / 2f)
        if (corner == 0) {
            // The top-left corner changes only left and top, kept between the image edge and the
            // opposite edge minus the minimum, so the grid cannot invert or leave the image.
            gridRect.left = (gridRect.left + dx).coerceIn(imageRect.left, gridRect.right - minWidth)
            gridRect.top = (gridRect.top + dy).coerceIn(imageRect.top, gridRect.bottom - minHeight)
        } else {
            // The bottom-right corner mirrors this, changing only right and bottom.
            gridRect.right = (gridRect.right + dx).coerceIn(gridRect.left + minWidth, imageRect.right)
            gridRect.bottom = (gridRect.bottom + dy).coerceIn(gridRect.top + minHeight, imageRect.bottom)
        }
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Only the top-left and bottom-right corners can be grabbed.
                val corners = listOf(gridRect.left to gridRect.top, gridRect.right to gridRect.bottom)
                // Picks the closer corner by straight-line distance; on a tie minByOrNull keeps
                // the first, the top-left.
                val nearest = corners.indices.minByOrNull { i ->
                    hypot(event.x - corners[i].first, event.y - corners[i].second)
                }
                // Capture the touched corner (-1 if the touch wasn't near any corner).
                activeCorner = nearest?.takeIf { hypot(event.x - corners[it].first, event.y - corners[it].second) <= touchRadius } ?: -1
                // Grabbing a corner also selects it for nudging.
                if (activeCorner >= 0) selectCorner(activeCorner)
                // Baseline for the first MOVE delta.
                lastTouchX = event.x; lastTouchY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                if (activeCorner >= 0) {
                    // Finger motion is scaled, so moving 100 px moves the corner 45 px.
                    moveCorner(activeCorner, (event.x - lastTouchX) * dragSensitivity, (event.y - lastTouchY) * dragSensitivity)
                    // The baseline follows the finger, not the corner, so clamped motion is
                    // dropped rather than saved up for later.
                    lastTouchX = event.x; lastTouchY = event.y
                }
            }
            // Lifting or cancelling ends the drag but keeps selectedCorner for later nudges.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> activeCorner = -1
        }
        // Returns true for every event, so the view keeps getting the gesture even when DOWN
        // missed both corners.
        return true
    }

    /**
     * Returns left, top, right, bottom as fractions of imageRect, e.g. grid left 185 with image
     * left 125 and width 750 gives 0.08, independent of view size.
     */
    fun normalizedGridBounds(): FloatArray = floatArrayOf(
        (gridRect.left - imageRect.left) / imageRect.width(), (gridRect.top - imageRect.top) / imageRect.height(),
        (gridRect.right - imageRect.left) / imageRect.width(), (gridRect.bottom - imageRect.top) / imageRect.height()
    )
}
