/*
 * Draws numbered arrows for comma-separated four-character moves over a board area whose 8×9 cell
 * grid is centred inside a border of 7.5% of the shorter side. squarePoint turns each move into
 * origin and target intersections, mirrored when flipped. Each arrow has two shaft pieces from
 * drawShaft with a gap at the midpoint, a triangular head ending on the target, and a circle
 * holding the move's 1-based list position. Paints are rebuilt on every call and sized from the
 * cell with minimum pixel widths.
 */
package com.sydatix.com.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import java.util.Locale
import kotlin.math.hypot
import kotlin.math.min

/**
 * 分支走法箭头的共享绘制。
 *
 * 每个箭头由暖白色打底的线身、实心三角形箭头，以及线身中部带编号的圆圈组成。
 */
object BranchMoveArrows {
    private const val ARROW_COLOR = 0xFFB73D12.toInt()

    /**
     * 在 width × height 的棋盘区域内绘制以逗号分隔的 UCI 走法箭头。
     */
    fun draw(canvas: Canvas, width: Int, height: Int, moves: String, flipped: Boolean) {
        // A blank list or an unlaid-out view draws nothing.
        if (moves.isBlank() || width <= 0 || height <= 0) return
        val borderWidth = min(width, height) * 0.075f
        // The cell must fit 8 columns across and 9 rows down: for 800×900 the border is 60, cell =
        // min(85, 86.7) = 85, left = 60 and top = 67.5.
        val cell = min((width - borderWidth * 2f) / 8f, (height - borderWidth * 2f) / 9f)
        val left = (width - cell * 8f) / 2f
        val top = (height - cell * 9f) / 2f

        val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xCCEFE0C4.toInt()
            style = Paint.Style.STROKE
            strokeWidth = (cell * 0.085f).coerceAtLeast(2f)
            strokeCap = Paint.Cap.ROUND
        }
        val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ARROW_COLOR
            style = Paint.Style.STROKE
            strokeWidth = (cell * 0.05f).coerceAtLeast(1.5f)
            strokeCap = Paint.Cap.ROUND
        }
        val head = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ARROW_COLOR }
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        val numberRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ARROW_COLOR
            style = Paint.Style.STROKE
            strokeWidth = (cell * 0.045f).coerceAtLeast(1.5f)
        }
        val number = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ARROW_COLOR
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
            textSize = (cell * 0.32f).coerceAtLeast(9f)
        }

        // Numbering counts every entry, including ones skipped below, so each number matches the
        // move's position in the list.
        moves.split(',').forEachIndexed { branchIndex, raw ->
            val order = branchIndex + 1
            // Trimming and lowercasing mean " A0B1 " is accepted as "a0b1".
            val uci = raw.trim().lowercase(Locale.ROOT)
            if (!movePattern.matches(uci)) return@forEachIndexed
            val origin = squarePoint(uci, flipped, left, cell, top, 0)
            val target = squarePoint(uci, flipped, left, cell, top, 2)
            val dx = target.first - origin.first
            val dy = target.second - origin.second
            val distance = hypot(dx.toDouble(), dy.toDouble()).toFloat()
            // 箭头长度不足半个格子时跳过绘制。
            if (distance < cell * 0.5f) return@forEachIndexed
            // Unit direction; distance is non-zero here because of the half-cell check above.
            val ux = dx / distance
            val uy = dy / distance
            // 线身从起点向内缩进一段后开始，并在中点断开，给编号圆圈留出缺口。
            val startInset = min(cell * 0.44f, distance * 0.28f)
            val startX = origin.first + ux * startInset
            val startY = origin.second + uy * startInset
            // The shaft runs from the inset start all the way to the target, so the head covers
            // its end.
            val shaftLength = distance - startInset
            val halfShaft = shaftLength * 0.5f
            val centerX = startX + ux * halfShaft
            val centerY = startY + uy * halfShaft
            val ringRadius = cell * 0.2f
            // Each shaft piece stops 0.025 cell beyond the circle
            // edge, e.g. 19.125 px from centre when the cell is 85.
            val gapHalf = ringRadius + cell * 0.025f
            // drawShaft skips a piece whose end is not past its start, as on short arrows where
            // half the shaft is shorter than gapHalf.
            drawShaft(startX, ux, startY, uy, canvas, halo, line, 0f, halfShaft - gapHalf)
            drawShaft(startX, ux, startY, uy, canvas, halo, line, halfShaft + gapHalf, shaftLength)
            // Head length is capped by the circle radius and by 18% of the arrow length.
            val headLength = min(ringRadius, distance * 0.18f)
            val headHalfWidth = cell * 0.11f
            val neckX = target.first - ux * headLength
            val neckY = target.second - uy * headLength
            val arrow = Path().apply {
                moveTo(target.first, target.second)
                // (-uy, ux) is perpendicular to the direction, placing the two base corners
                // headHalfWidth either side of the neck.
                lineTo(neckX - uy * headHalfWidth, neckY + ux * headHalfWidth)
                lineTo(neckX + uy * headHalfWidth, neckY - ux * headHalfWidth)
                close()
            }
            canvas.drawPath(arrow, head)

            // The white fill hides the shaft underneath before the ring is drawn on top.
            canvas.drawCircle(centerX, centerY, ringRadius, fill)
            canvas.drawCircle(centerX, centerY, ringRadius, numberRing)
            // 在线身中点的圆圈内标注分支序号。
            number.textSize = (cell * 0.29f).coerceAtLeast(8f)
            canvas.drawText(
                order.toString(),
                centerX,
                centerY - (number.ascent() + number.descent()) / 2f,
                number,
            )
        }
    }

    /**
     * Files a–i and ranks as a single digit 0–9.
     */
    private val movePattern = Regex("^[a-i][0-9][a-i][0-9]$")

    /**
     * 返回走法中某个格子对应的交叉点坐标。
     *
     * [offsetSquares] 为 0 表示起始格，2 表示目标格。翻转盘面时按棋盘中心镜像。
     */
    private fun squarePoint(
        uci: String,
        flipped: Boolean,
        left: Float,
        cell: Float,
        top: Float,
        offsetSquares: Int,
    ): Pair<Float, Float> {
        // The file becomes column 0–8 and rank 9 becomes row 0, so "e0" maps to (4, 9), or to (4,
        // 0) when flipped.
        val file = uci[offsetSquares].code - 'a'.code
        val row = 9 - uci[offsetSquares + 1].digitToInt()
        val renderedFile = if (flipped) 8 - file else file
        val renderedRow = if (flipped) 9 - row else row
        return Pair(left + renderedFile * cell, top + renderedRow * cell)
    }

    /**
     * 沿 (ux, uy) 方向绘制距 (originX, originY) 从 [start] 到 [end] 的一段线身，
     * 先画底色再画主线。
     */
    private fun drawShaft(
        originX: Float,
        ux: Float,
        originY: Float,
        uy: Float,
        canvas: Canvas,
        halo: Paint,
        line: Paint,
        start: Float,
        end: Float,
    ) {
        // An empty or reversed range draws nothing.
        if (end <= start) return
        val x1 = originX + ux * start
        val y1 = originY + uy * start
        val x2 = originX + ux * end
        val y2 = originY + uy * end
        // The wider halo goes first so it shows as an outline around the thinner line.
        canvas.drawLine(x1, y1, x2, y2, halo)
        canvas.drawLine(x1, y1, x2, y2, line)
    }
}
