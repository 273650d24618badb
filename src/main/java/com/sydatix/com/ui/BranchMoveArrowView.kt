/*
 * Holds the comma-separated move list and flip flag, and delegates all drawing to
 * BranchMoveArrows, using the view's current width and height as the board area.
 */
package com.sydatix.com.ui

import android.content.Context
import android.graphics.Canvas
import android.view.View

/** 绘制分支走法箭头的叠加视图，走法或翻转状态变化时立即重绘。 */
class BranchMoveArrowView(context: Context) : View(context) {
    var moves: String = ""
        set(value) {
            field = value
            invalidate()
        }

    var flipped: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        BranchMoveArrows.draw(canvas, width, height, moves, flipped)
    }
}
