/*
 * Shows a full-screen dialog that previews piece calibration on a disabled ChessBoardView and lets
 * the user change the offsets and scale in steps of 0.02. Every button passes a changed copy of
 * current through update, which clamps it, pushes it to the board and rewrites the readout. Save
 * hands the latest clamped value to onSave and closes the dialog. The dialog stores nothing
 * itself; persisting is left to onSave.
 */
package com.sydatix.com.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.toColorInt

/**
 * onSave runs only when Save is tapped; closing with × discards every change.
 */
class PieceCalibrationDialog(private val context: Context, private val boardStyle: Int, private val pieceStyle: Int, private val initial: PieceCalibration, private val onSave: (PieceCalibration) -> Unit) {
    private val green = "#4E6348".toColorInt(); private val cream = "#DEDDCA".toColorInt(); private val dark = "#3A4533".toColorInt()
    /**
     * Converts dp to pixels with the screen density and truncates the result; at density 2.75,
     * dp(14) gives 38.
     */
    private fun dp(v: Int) = (v * context.resources.displayMetrics.density).toInt()
    /**
     * The border is optional; when a stroke colour is given, a 1 dp outline in that colour is
     * drawn.
     */
    private fun rounded(fill: Int, stroke: Int? = null) = GradientDrawable().apply { setColor(fill); cornerRadius = dp(14).toFloat(); stroke?.let { setStroke(dp(1), it) } }
    private fun label(text: String, size: Float = 17f, color: Int = dark) = TextView(context).apply { this.text = text; textSize = size; setTextColor(color); gravity = Gravity.CENTER }

    fun show() {
        // The no-title feature has to be requested before setContentView, which is called further
        // down.
        val dialog = Dialog(context); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Single value that every button closure reads and replaces; clamping initial keeps it in
        // range before the first tap.
        var current = initial.bounded()
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(cream) }
        val top = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL; setBackgroundColor(green) }
        val close = label("×", 34f, Color.WHITE).apply { setOnClickListener { dialog.dismiss() } }
        top.addView(close, LinearLayout.LayoutParams(dp(64), MATCH_PARENT))
        top.addView(label("棋子校准", 23f, Color.WHITE), LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
        // current has already been clamped by update, so onSave never receives an out-of-range
        // value.
        top.addView(label("保存", 17f, Color.WHITE).apply { setOnClickListener { onSave(current); dialog.dismiss() } }, LinearLayout.LayoutParams(dp(72), MATCH_PARENT))
        root.addView(top, LinearLayout.LayoutParams(MATCH_PARENT, dp(58)))

        // isEnabled = false leaves the board as a preview only.
        val board = ChessBoardView(context).apply { setBoardStyle(boardStyle); setPieceStyle(pieceStyle); setPieceCalibration(current); setLastMoveIndex(64); setLastMoveFromIndex(55); isEnabled = false }
        // Height 0 with weight 1 gives the board all the vertical space left by the top bar and
        // the controls.
        root.addView(board, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        val controls = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12), dp(4), dp(12), dp(14)) }
        controls.addView(label("让棋子本体对准格点，阴影可留在外侧", 15f), LinearLayout.LayoutParams(MATCH_PARENT, dp(36)))
        val info = label("", 15f)
        // Called once before any tap so the readout is filled as soon as the dialog opens.
        current = update(board, info, current)
        controls.addView(info, LinearLayout.LayoutParams(MATCH_PARENT, dp(32)))
        val directions = row()
        // Each tap lowers offsetY by 0.02; starting from 0, fifteen taps reach the −0.30 clamp,
        // and further taps leave the value unchanged.
        directions.addView(button("↑") { current = update(board, info, current.copy(offsetY = current.offsetY - .02f)) }, LinearLayout.LayoutParams(dp(66), dp(46)))
        val middle = row()
        middle.addView(button("←") { current = update(board, info, current.copy(offsetX = current.offsetX - .02f)) }, buttonParams())
        middle.addView(label("移动棋子", 16f), buttonParams())
        middle.addView(button("→") { current = update(board, info, current.copy(offsetX = current.offsetX + .02f)) }, buttonParams())
        val bottom = row()
        bottom.addView(button("↓") { current = update(board, info, current.copy(offsetY = current.offsetY + .02f)) }, LinearLayout.LayoutParams(dp(66), dp(46)))
        controls.addView(directions); controls.addView(middle); controls.addView(bottom)
        val sizes = row()
        sizes.addView(button("缩小 −") { current = update(board, info, current.copy(scale = current.scale - .02f)) }, buttonParams())
        // Resets only the preview to zero offsets and scale 1; nothing reaches onSave until Save
        // is tapped.
        sizes.addView(button("恢复默认") { current = update(board, info, PieceCalibration()) }, buttonParams())
        sizes.addView(button("放大 +") { current = update(board, info, current.copy(scale = current.scale + .02f)) }, buttonParams())
        controls.addView(sizes)
        root.addView(controls, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        dialog.setContentView(root); dialog.setCanceledOnTouchOutside(false); dialog.show()
        // Sizing and colouring are applied after show() so the window fills the screen with the
        // cream background and the bars match the header.
        dialog.window?.apply { setBackgroundDrawable(ColorDrawable(cream)); setLayout(MATCH_PARENT, MATCH_PARENT); statusBarColor = green; navigationBarColor = Color.rgb(31,27,7) }
    }

    /**
     * Clamps first, so the board, the readout and the returned value always agree. Offsets print
     * as signed whole percents (offsetX 0.04 shows +4%), and scale is truncated to an integer
     * percent (1.0 shows 100%).
     */
    private fun update(board: ChessBoardView, info: TextView, calibration: PieceCalibration): PieceCalibration {
        val safe = calibration.bounded(); board.setPieceCalibration(safe)
        info.text = "左右 ${"%+.0f".format(safe.offsetX * 100)}%   上下 ${"%+.0f".format(safe.offsetY * 100)}%   大小 ${(safe.scale * 100).toInt()}%"
        return safe
    }
    private fun button(text: String, onClick: () -> Unit) = label(text, 22f).apply { background = rounded("#EAE1C4".toColorInt(), "#B09F77".toColorInt()); setOnClickListener { onClick() } }
    private fun row() = LinearLayout(context).apply { gravity = Gravity.CENTER }
    /**
     * Zero width with weight 1 splits a row's width equally among its three children, with 4 dp
     * side gaps and 3 dp vertical gaps.
     */
    private fun buttonParams() = LinearLayout.LayoutParams(0, dp(46), 1f).apply { setMargins(dp(4), dp(3), dp(4), dp(3)) }
}
