/*
 * Draws the 9x10 xiangqi board and the pieces of a FEN. Cells run 0..89 row by row from the top,
 * as PositionSetup numbers them; flipped turns the drawing 180 degrees and taps are mapped back.
 */
package com.sydatix.com.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class ChessBoardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var flipped = false
        set(value) { field = value; invalidate() }
    private var cells = CharArray(90) { '.' }
    private var selected = -1
    private var lastMoveIndex = -1
    private var lastMoveFromIndex = -1
    private var glowBrightness = MoveMarkerSettings.DEFAULT_BRIGHTNESS
    private var boardColors = BOARD_STYLES.getValue(0)
    private var pieceColors = PIECE_STYLES.getValue(0)
    private var calibration = PieceCalibration()
    private var onSquareTap: ((Int) -> Unit)? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setOnSquareTap(listener: (Int) -> Unit) { onSquareTap = listener }

    /** Reads the placement part of a FEN; the side to move and counters are not drawn. */
    fun setFen(fen: String) {
        val next = CharArray(90) { '.' }
        fen.trim().substringBefore(' ').split('/').take(10).forEachIndexed { row, text ->
            var column = 0
            for (ch in text) {
                if (ch.isDigit()) column += ch - '0' else if (column < 9) next[row * 9 + column++] = ch
            }
        }
        cells = next
        invalidate()
    }

    fun selectSquare(index: Int) { selected = index; invalidate() }
    fun setLastMoveIndex(index: Int) { lastMoveIndex = index; invalidate() }
    fun setLastMoveFromIndex(index: Int) { lastMoveFromIndex = index; invalidate() }
    fun setMoveGlowBrightness(brightness: Int) { glowBrightness = brightness.coerceIn(0, 100); invalidate() }
    fun setBoardStyle(style: Int) { boardColors = BOARD_STYLES[style] ?: BOARD_STYLES.getValue(0); invalidate() }
    fun setPieceStyle(style: Int) { pieceColors = PIECE_STYLES[style] ?: PIECE_STYLES.getValue(0); invalidate() }
    fun setPieceCalibration(value: PieceCalibration) { calibration = value.bounded(); invalidate() }

    private fun cellSize() = minOf(width / 9f, height / 10f)
    private fun originX() = (width - cellSize() * 9) / 2
    private fun originY() = (height - cellSize() * 10) / 2
    private fun screenCell(index: Int) = if (flipped) 89 - index else index

    /** The cell under a point in view coordinates, or -1 outside the board. */
    fun squareAt(x: Float, y: Float): Int {
        val size = cellSize()
        if (size <= 0f) return -1
        val column = ((x - originX()) / size).toInt()
        val row = ((y - originY()) / size).toInt()
        if (x < originX() || y < originY() || column !in 0..8 || row !in 0..9) return -1
        return screenCell(row * 9 + column)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        if (event.action == MotionEvent.ACTION_UP) {
            val square = squareAt(event.x, event.y)
            if (square >= 0) onSquareTap?.invoke(square)
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val size = cellSize()
        if (size <= 0f) return
        val left = originX() + size / 2
        val top = originY() + size / 2
        canvas.drawColor(boardColors[0])
        paint.style = Paint.Style.STROKE
        paint.color = boardColors[1]
        paint.strokeWidth = size / 30
        for (row in 0..9) canvas.drawLine(left, top + row * size, left + 8 * size, top + row * size, paint)
        for (column in 0..8) {
            val x = left + column * size
            if (column == 0 || column == 8) canvas.drawLine(x, top, x, top + 9 * size, paint)
            else {
                canvas.drawLine(x, top, x, top + 4 * size, paint)
                canvas.drawLine(x, top + 5 * size, x, top + 9 * size, paint)
            }
        }
        for (palaceTop in listOf(0, 7)) {
            val y = top + palaceTop * size
            canvas.drawLine(left + 3 * size, y, left + 5 * size, y + 2 * size, paint)
            canvas.drawLine(left + 5 * size, y, left + 3 * size, y + 2 * size, paint)
        }
        val alpha = 55 + glowBrightness * 2
        for (mark in listOf(lastMoveFromIndex, lastMoveIndex)) {
            if (mark !in 0..89) continue
            val shown = screenCell(mark)
            paint.style = Paint.Style.FILL
            paint.color = Color.argb(alpha, 255, 196, 0)
            canvas.drawCircle(left + shown % 9 * size, top + shown / 9 * size, size * 0.5f, paint)
        }
        paint.textAlign = Paint.Align.CENTER
        for (index in 0..89) {
            val piece = cells[index]
            if (piece == '.') continue
            val shown = screenCell(index)
            val x = left + shown % 9 * size + calibration.offsetX * size
            val y = top + shown / 9 * size + calibration.offsetY * size
            val radius = size * 0.44f * calibration.scale
            val red = piece.isUpperCase()
            paint.style = Paint.Style.FILL
            paint.color = pieceColors[0]
            canvas.drawCircle(x, y, radius, paint)
            paint.style = Paint.Style.STROKE
            paint.color = if (red) pieceColors[1] else pieceColors[2]
            paint.strokeWidth = size / 20
            canvas.drawCircle(x, y, radius * 0.85f, paint)
            paint.style = Paint.Style.FILL
            paint.textSize = radius * 1.1f
            canvas.drawText(pieceName(piece).toString(), x, y + paint.textSize * 0.36f, paint)
        }
        if (selected in 0..89) {
            val shown = screenCell(selected)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = size / 12
            paint.color = Color.rgb(238, 92, 20)
            canvas.drawCircle(left + shown % 9 * size, top + shown / 9 * size, size * 0.48f, paint)
        }
    }

    companion object {
        /** Background and line colours; an unknown style number falls back to style 0. */
        private val BOARD_STYLES = mapOf(
            0 to intArrayOf(Color.rgb(238, 205, 146), Color.rgb(92, 60, 30)),
            1 to intArrayOf(Color.rgb(120, 170, 120), Color.rgb(30, 60, 30)),
            2 to intArrayOf(Color.rgb(40, 40, 40), Color.rgb(210, 190, 150))
        )
        /** Disc, red ink and black ink; an unknown style number falls back to style 0. */
        private val PIECE_STYLES = mapOf(
            0 to intArrayOf(Color.rgb(250, 236, 200), Color.rgb(190, 30, 30), Color.rgb(30, 30, 30)),
            1 to intArrayOf(Color.WHITE, Color.rgb(200, 40, 60), Color.rgb(20, 60, 120))
        )

        fun pieceName(piece: Char): Char {
            val index = "KABNRCPkabnrcp".indexOf(piece)
            return if (index < 0) '?' else "帅仕相马车炮兵将士象马车炮卒"[index]
        }
    }
}
