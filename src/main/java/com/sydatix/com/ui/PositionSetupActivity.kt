/*
 * An Android activity where the user arranges Chinese chess pieces on a board and returns the
 * resulting FEN to the caller. The whole layout is built in code. The position lives in a
 * PositionSetup model, and refresh redraws the ChessBoardView and all controls from the model
 * after every change. Board taps go through tapSquare, which asks placementError before calling
 * move or place. The tool and selected fields hold the current editing mode shared by every
 * handler. A result is set only after errors() comes back empty and the user confirms, and the
 * session state is saved to the Bundle and restored from it.
 */
package com.sydatix.com.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.sydatix.com.chess.PositionSetup

class PositionSetupActivity : Activity() {
    /**
     * FEN the session started from; requestCancel compares the current position against it to
     * decide whether to ask before leaving.
     */
    private lateinit var original: String
    private lateinit var model: PositionSetup
    private lateinit var board: ChessBoardView
    private lateinit var hint: TextView
    private lateinit var topSide: TextView
    private lateinit var bottomSide: TextView
    private lateinit var undo: Button
    private lateinit var side: Button
    /**
     * Keys are piece letters (uppercase for red, lowercase for black), 'm' for move and '.' for
     * delete; refresh restyles every entry, so a tool button must be registered here to get
     * highlighted.
     */
    private val tools = linkedMapOf<Char, Button>()
    /**
     * 'm' means move, '.' means delete, and any other value is the piece letter to place.
     */
    private var tool = 'm'
    /**
     * Square index of the piece picked up in move mode, or -1 when nothing is selected.
     */
    private var selected = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state wins over the intent extra, which wins over the standard opening, so a
        // recreated activity keeps the same original position.
        original = savedInstanceState?.getString(STATE_ORIGINAL)
            ?: intent.getStringExtra(EXTRA_FEN) ?: STANDARD_FEN
        // If building or restoring the model throws, the activity closes without setting a result;
        // the return stops onCreate from touching views that were never created.
        try {
            model = PositionSetup(original).also { setup ->
                savedInstanceState?.getString(STATE_FEN)?.let { setup.reset(it) }
                savedInstanceState?.getStringArrayList(STATE_UNDO)?.let { setup.restoreUndo(it) }
            }
            tool = savedInstanceState?.getChar(STATE_TOOL, 'm') ?: 'm'
            selected = savedInstanceState?.getInt(STATE_SELECTED, -1) ?: -1
        } catch (e: Exception) {
            finish()
            return
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(6), dp(6), dp(6), dp(8))
            setBackgroundColor(Color.rgb(250, 247, 240))
        }
        root.addView(TextView(this).apply {
            text = "摆设棋子"
            textSize = 20f
            gravity = Gravity.CENTER
            setTextColor(Color.DKGRAY)
        }, LinearLayout.LayoutParams(MATCH_PARENT, dp(36)))
        topSide = sideLabel().also { root.addView(it, LinearLayout.LayoutParams(MATCH_PARENT, dp(20))) }
        board = ChessBoardView(this).apply {
            // Both styles default to 16 when the caller passes no extra.
            setBoardStyle(intent.getIntExtra("board_style", 16))
            setPieceStyle(intent.getIntExtra("piece_style", 16))
            flipped = savedInstanceState?.getBoolean(STATE_FLIPPED) ?: false
            setOnSquareTap { tapSquare(it) }
        }
        // Zero height with weight 1 lets the board take all the height the fixed-height rows
        // leave.
        root.addView(board, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        bottomSide = sideLabel().also { root.addView(it, LinearLayout.LayoutParams(MATCH_PARENT, dp(20))) }
        hint = TextView(this).apply {
            textSize = 13f
            setTextColor(Color.DKGRAY)
            gravity = Gravity.CENTER
            minLines = 2
        }
        root.addView(hint, LinearLayout.LayoutParams(MATCH_PARENT, dp(40)))

        // Red row first, then black; the case of each letter in "KABNRCP" picks the side, e.g.
        // index 4 gives 'R' for the red 车 and 'r' for the black one.
        for (red in listOf(true, false)) {
            val row = row(root)
            val pieces = if (red) listOf("帅", "仕", "相", "马", "车", "炮", "兵")
            else listOf("将", "士", "象", "马", "车", "炮", "卒")
            for ((index, letter) in "KABNRCP".withIndex()) {
                val piece = if (red) letter else letter.lowercaseChar()
                tools[piece] = button(row, pieces[index]) {
                    tool = piece
                    selected = -1
                    refresh()
                }.apply {
                    setTextColor(if (red) Color.rgb(166, 45, 35) else Color.rgb(40, 40, 40))
                }
            }
        }

        val edit = row(root)
        tools['m'] = button(edit, "移动") { tool = 'm'; selected = -1; refresh() }
        tools['.'] = button(edit, "删除") { tool = '.'; selected = -1; refresh() }
        undo = button(edit, "撤销") { model.undo(); selected = -1; refresh() }
        // Toggles the side to move; the button label is rewritten in refresh.
        side = button(edit, "红方先行") { model.setSide(!model.redToMove); selected = -1; refresh() }

        val global = row(root)
        button(global, "清空棋盘") {
            confirmReset("清空棋盘？") { model.clear() }
        }
        button(global, "标准开局") {
            confirmReset("恢复标准开局？") { model.reset(STANDARD_FEN) }
        }
        button(global, "翻转") {
            // Only the viewing direction changes; the model and its FEN stay as they are.
            board.flipped = !board.flipped
            selected = -1
            refresh()
            Toast.makeText(this, "仅翻转观看方向，红黑双方所属区域见棋盘标记", Toast.LENGTH_SHORT).show()
        }

        val commit = row(root)
        button(commit, "取消") { requestCancel() }
        button(commit, "完成") { complete() }
        setContentView(root)
        refresh()
    }

    private fun sideLabel() = TextView(this).apply {
        textSize = 12f
        gravity = Gravity.CENTER
    }

    private fun row(root: LinearLayout) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        root.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, dp(44)).apply { topMargin = dp(3) })
    }

    private fun button(row: LinearLayout, label: String, action: () -> Unit) =
        Button(this).apply {
            text = label
            textSize = 14f
            isAllCaps = false
            minWidth = 0
            minimumWidth = 0
            setPadding(0, 0, 0, 0)
            setTextColor(Color.DKGRAY)
            setOnClickListener { action() }
        }.also {
            row.addView(it, LinearLayout.LayoutParams(0, -1, 1f).apply {
                setMargins(dp(2), 0, dp(2), 0)
            })
        }

    /**
     * Rebuilds every visible state from the model, tool and selected, so handlers only need to
     * change those and call this.
     */
    private fun refresh() {
        board.setFen(model.fen())
        board.selectSquare(selected)
        topSide.text = if (board.flipped) "红方区域（已翻转）" else "黑方区域"
        bottomSide.text = if (board.flipped) "黑方区域（已翻转）" else "红方区域"
        topSide.setTextColor(if (board.flipped) Color.rgb(166, 45, 35) else Color.DKGRAY)
        bottomSide.setTextColor(if (board.flipped) Color.DKGRAY else Color.rgb(166, 45, 35))
        undo.isEnabled = model.canUndo
        side.text = if (model.redToMove) "红方先行" else "黑方先行"
        // The active tool gets a lighter fill plus an orange border; all others get the plain
        // fill.
        tools.forEach { (piece, button) ->
            button.background = GradientDrawable().apply {
                cornerRadius = dp(6).toFloat()
                setColor(if (piece == tool) Color.rgb(255, 236, 210) else Color.rgb(239, 234, 223))
                if (piece == tool) setStroke(dp(2), Color.rgb(238, 92, 20))
            }
            button.isSelected = piece == tool
        }
        hint.text = when {
            tool == 'm' -> if (selected >= 0) "点击目标位置移动；原位置再点一次取消选择"
            else "移动：先点棋盘上的棋子，再点目标位置"
            tool == '.' -> "删除：点击棋盘上的棋子移除，可连续删除"
            else -> {
                val side = if (tool.isUpperCase()) "红方" else "黑方"
                val label = tools[tool]?.text
                    val count = model.cells.count { it == tool }
                    "${side}${label}：点击棋盘放置，可连续放子\n已有 $count 个；有棋子的位置会被替换"
            }
        }
    }

    /**
     * pieceType is the piece that would land on the square: the selected piece in move mode, or
     * the tool itself in place and delete modes. Tapping the selected square again gives null,
     * which skips validation; move is then called with equal from and to squares, and the
     * selection clears.
     */
    private fun tapSquare(square: Int) {
        val pieceType = when (tool) { 'm' -> if (selected >= 0 && selected != square)
            model.cells[selected] else null
            else -> tool }
        if (pieceType != null) {
            // In move mode the origin square is passed so the check can account for the piece
            // leaving it; in other modes -1 is passed.
            val placementError = model.placementError(
                square,
                pieceType,
                if (tool == 'm') selected else -1,
            )
            placementError?.let { message ->
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                // Returns from tapSquare itself, leaving the model, the selection and the display
                // unchanged.
                return
            }
        }
        if (tool == 'm') {
            if (selected < 0) {
                // Empty cells ('.') cannot be picked up, so the first tap must land on a piece.
                if (model.cells[square] != '.') selected = square
            } else {
                model.move(selected, square)
                selected = -1
            }
        } else {
            // Delete mode passes '.', the same character cells use for an empty square.
            model.place(square, tool)
        }
        refresh()
    }

    /**
     * The action runs only on the positive button, and that button also clears the selection and
     * redraws.
     */
    private fun confirmReset(title: String, action: () -> Unit) {
        AlertDialog.Builder(this)
            .setMessage("$title\n此操作可以撤销。")
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ -> action(); selected = -1; refresh() }
            .show()
    }

    /**
     * Validation errors are listed one per line and block completion. Otherwise a second
     * confirmation returns the FEN under EXTRA_FEN with RESULT_OK.
     */
    private fun complete() {
        val errors = model.errors()
        if (errors.isNotEmpty()) {
            AlertDialog.Builder(this).setYueJiaTitle("请检查局面")
                .setMessage(errors.joinToString("\n"))
                .setPositiveButton("继续调整", null)
                .show()
            return
        }
        AlertDialog.Builder(this).setYueJiaTitle("以此局面新建棋谱？")
            .setMessage("新棋谱不沿用原来的走法、变招和注解，并会替换当前编辑内容。\n如需保留原棋谱的修改，请取消并返回导出保存后再操作。原始棋谱文件不会被修改。")
            .setNegativeButton("继续调整", null)
            .setPositiveButton("确认新建") { _, _ ->
                setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_FEN, model.fen()))
                finish()
            }
            .show()
    }

    private fun requestCancel() {
        // Re-parsing the original means a different spelling of the same position still counts as
        // unchanged, so the activity closes without a prompt.
        if (model.fen() == PositionSetup(original).fen()) {
            finish()
            return
        }
        AlertDialog.Builder(this)
            .setMessage("放弃本次摆棋修改？原棋谱不会改变。")
            .setNegativeButton("继续摆棋", null)
            .setPositiveButton("放弃") { _, _ -> finish() }
            .show()
    }

    @Deprecated("Android back callback")
    override fun onBackPressed() = requestCancel()

    override fun onSaveInstanceState(state: Bundle) {
        // onCreate can finish before the model and board are set, for example when the FEN fails
        // to parse; in that case nothing is saved.
        if (this::model.isInitialized && this::board.isInitialized) {
            state.putString(STATE_ORIGINAL, original)
            state.putString(STATE_FEN, model.fen())
            state.putStringArrayList(STATE_UNDO, model.undoSnapshot())
            state.putChar(STATE_TOOL, tool)
            state.putInt(STATE_SELECTED, selected)
            state.putBoolean(STATE_FLIPPED, board.flipped)
        }
        super.onSaveInstanceState(state)
    }

    /**
     * Truncates toward zero, e.g. 6 dp at density 2.75 gives 16.5 and becomes 16 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    companion object {
        const val EXTRA_FEN = "setup_fen"
        // The standard opening with red ('w') to move, used when no FEN is supplied and by the
        // 标准开局 button.
        private const val STANDARD_FEN = "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR w - - 0 1"
        private const val STATE_ORIGINAL = "original"
        private const val STATE_FEN = "fen"
        private const val STATE_UNDO = "undo"
        private const val STATE_TOOL = "tool"
        private const val STATE_SELECTED = "selected"
        private const val STATE_FLIPPED = "flipped"
    }
}
