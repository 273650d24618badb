/*
 * Keeps an editable xiangqi board as 90 cells plus the side to move, parsed from FEN by load and
 * written back by fen. Every edit runs through change, which compares the FEN before and after and
 * pushes the earlier FEN onto an undo stack capped at 100 only if something changed; undo reloads
 * the newest entry. placementError vets one proposed placement, while errors checks the whole
 * position: counts and squares first, then, only if those pass, facing kings and check.
 */
package com.sydatix.com.chess

import kotlin.math.abs

/**
 * 自由修改单个棋位，局面可与 FEN 互转。
 * 颜色角色（用于合法性校验）：大写红方、小写黑方。
 */
class PositionSetup(fen: String) {

    /**
     * Row-major, index = row * 9 + column; row 0 is black's back rank as in STANDARD, and '.'
     * marks an empty cell.
     */
    var cells = CharArray(90) { '.' }
        private set
    var redToMove = true
        private set

    /** 每次改动前的完整 FEN 栈（容量上限 100），供“撤回上一步”一键还原。 */
    private val history = ArrayList<String>()
    val canUndo get() = history.isNotEmpty()

    init {
        load(fen)
    }

    private fun load(fen: String) {
        val parts = fen.trim().split(Regex("\\s+"))
        val rows = parts[0].split('/')
        require(rows.size == 10) { "局面格式错误" }
        // Parsing fills a fresh array and assigns cells only at the end, so a bad FEN throws
        // without touching the current position.
        val next = CharArray(90) { '.' }
        for ((r, row) in rows.withIndex()) {
            var c = 0
            for (ch in row) {
                when {
                    // Digits skip that many columns; the width check after each character rejects
                    // a row like "55", which reaches column 10.
                    ch in '1'..'9' -> c += ch - '0'
                    ch in "RNBAKCP rnbakcp".replace(" ", "") && c < 9 -> { next[r * 9 + c] = ch; c++ }
                    else -> throw IllegalArgumentException("棋子格式错误")
                }
                require(c <= 9) { "棋盘行宽错误" }
            }
            require(c == 9) { "棋盘行宽错误" }
        }
        val side = parts.getOrElse(1) { "w" }
        require(side in listOf("w", "b"))
        cells = next
        redToMove = (parts.getOrElse(1) { "w" }) == "w"
    }

    /** 当前局面的 FEN（附带走棋方）。 */
    fun fen(): String {
        val board = (0..9).joinToString("/") { r ->
            buildString {
                var empty = 0
                for (c in 0..8) {
                    val p = cells[r * 9 + c]
                    if (p == '.') empty++ else {
                        // Only the flush of the empty run is conditional; the reset and the piece
                        // always follow, so r, two empties, k, five empties gives "r2k5".
                        if (empty > 0) append(empty); empty = 0; append(p)
                    }
                }
                if (empty > 0) append(empty)
            }
        }
        return "$board ${if (redToMove) "w" else "b"} - - 0 1"
    }

    /** 局面确实变化才入栈（纯读/无效调用不污染撤回），超 100 丢最旧一步。 */
    private inline fun change(action: () -> Unit) {
        // Whole FEN strings are compared, so a no-op edit such as setSide with the current side
        // adds no history entry.
        val before = fen()
        action()
        if (fen() != before) {
            history.add(before)
            if (history.size > 100) history.removeAt(0)
        }
    }

    /** 设置单个棋位（"." 为空）。 */
    fun place(index: Int, piece: Char) {
        // Only range and symbol are checked; piece legality is left to placementError.
        require(index in 0..89 && piece in ".RNBAKCPrnbakcp")
        change { cells[index] = piece }
    }

    /** 移动/调整模式：把 from 处的棋子搬到 to（to 原有的被吃掉）。 */
    fun move(from: Int, to: Int) {
        require(from in 0..89 && to in 0..89)
        if (from == to || cells[from] == '.') return
        change { cells[to] = cells[from]; cells[from] = '.' }
    }

    fun setSide(red: Boolean) = change { redToMove = red }

    /** 重置为指定 FEN（须能被解析，否则不改动）。 */
    fun reset(fen: String) = change { load(fen) }

    fun clear() = change { cells.fill('.') }

    /** 撤回上一步改动；无历史则无操作。 */
    fun undo() {
        // The popped FEN is not kept anywhere, so an undone step cannot be redone.
        if (history.isNotEmpty()) load(history.removeAt(history.lastIndex))
    }

    /** 撤回快照，供外层保存/恢复撤回历史。 */
    fun undoSnapshot(): ArrayList<String> = ArrayList(history)

    /** 对应 [undoSnapshot] 的恢复入口。 */
    fun restoreUndo(snapshot: List<String>) {
        // 逐条校验可解析；遇到非法 FEN 直接抛出，历史保持不变
        for (fen in snapshot.takeLast(100)) {
            PositionSetup(fen)   // 能构造即可解析；非法抛
        }
        history.clear()
        history.addAll(snapshot.takeLast(100))
    }

    /** 给定位置放该子：不合法返回错误描述，合法返回 null（空子恒合法=擦除）。 */
    fun placementError(index: Int, piece: Char, movingFrom: Int = -1): String? {
        require(index in 0..89 && piece in ".RNBAKCPrnbakcp")
        if (piece == '.') return null
        val isRed = piece.isUpperCase()
        val side = if (isRed) "红方" else "黑方"
        val x = index % 9
        // y counts rows from the piece's own back rank: for red, index 85 is row 9, column 4, so y
        // = 0 and it lies in the palace.
        val y = if (isRed) 9 - index / 9 else index / 9   // (x 列, y 自己半边行0-4/兵线5)
        val inPalace = x in 3..5 && y in 0..2
        val misplaced = "此处不是${side}该棋子的合法位置，请按棋盘上下方的阵营标记放置"
        when (piece.uppercaseChar()) {
            'K' -> if (!inPalace) return misplaced
            'A' -> if ((x to y) !in setOf(3 to 0, 5 to 0, 4 to 1, 3 to 2, 5 to 2)) return misplaced
            'B' -> if ((x to y) !in setOf(2 to 0, 6 to 0, 0 to 2, 4 to 2, 8 to 2, 2 to 4, 6 to 4)) return misplaced
            'P' -> if (y < 3 || (y < 5 && x % 2 != 0)) return misplaced
        }
        // The count skips the target cell and movingFrom, so with red chariots at 81 and 89,
        // placing R at 0 with movingFrom 81 counts one, under the cap of 2.
        val cap = when (piece.uppercaseChar()) { 'K' -> 1; 'P' -> 5; else -> 2 }
        if (cells.indices.count { it != index && it != movingFrom && cells[it] == piece } >= cap) {
            return "${side}该棋子最多${cap}个；调整已有棋子请用“移动”"
        }
        // An uncrossed pawn has y 3 or 4, which is rows 5–6 for red and rows 3–4 for black,
        // checked in the same column.
        if (piece.uppercaseChar() == 'P' && y < 5) {
            val uncrossedCells = (if (isRed) listOf(5, 6) else listOf(3, 4)).map { it * 9 + x }
            if (uncrossedCells.any { it != index && it != movingFrom && cells[it] == piece }) {
                return "同一路不能放两个未过河的兵／卒"
            }
        }
        return null
    }

    /** 局面合法性校验，返回中文问题列表。 */
    fun errors(): List<String> {
        // A set reports a repeated message once, e.g. two misplaced advisors, and keeps first-seen
        // order.
        val out = LinkedHashSet<String>()
        fun p(red: Boolean, c: Char) = if (red) c else c.lowercaseChar()

        // ===== 单点规则 =====
        for (red in listOf(true, false)) {
            val side = if (red) "红方" else "黑方"
            for ((c, max) in mapOf('K' to 1, 'A' to 2, 'B' to 2, 'N' to 2, 'R' to 2, 'C' to 2, 'P' to 5)) {
                val n = cells.count { it == p(red, c) }
                when {
                    c == 'K' && n != 1 -> out.add("${side}必须有且只有一个将／帅")
                    n > max -> out.add("$side${mapOf('A' to "士", 'B' to "象", 'N' to "马", 'R' to "车", 'C' to "炮", 'P' to "兵卒")[c]}不能超过${max}个")
                }
            }
            for ((i, ch) in cells.withIndex()) {
                if (ch == '.' || ch.isUpperCase() != red) continue
                val x = i % 9
                val y = if (red) 9 - i / 9 else i / 9
                when (ch.uppercaseChar()) {
                    'K' -> if (x !in 3..5 || y !in 0..2) out.add("${side}将／帅必须在九宫内")
                    'A' -> if ((x to y) !in setOf(3 to 0, 5 to 0, 4 to 1, 3 to 2, 5 to 2)) out.add("${side}士／仕位置不合法")
                    'B' -> if ((x to y) !in setOf(2 to 0, 6 to 0, 0 to 2, 4 to 2, 8 to 2, 2 to 4, 6 to 4)) out.add("${side}象／相必须在己方合法象位")
                    'P' -> if (y < 3 || (y < 5 && x % 2 != 0)) out.add("${side}兵／卒未过河位置不合法")
                }
            }
            // 同一竖路两个未过河兵／卒：红方看第 5、6 行，黑方看第 3、4 行
            for (x in listOf(0, 2, 4, 6, 8)) {
                val early = (if (red) listOf(5, 6) else listOf(3, 4)).count { cells[it * 9 + x] == p(red, 'P') }
                if (early > 1) out.add("${side}同一路不能有两个未过河兵／卒")
            }
        }
        if (out.isNotEmpty()) return out.toList()   // 单点已报错：不再做全局检查

        // ===== 全局：仅对单点都合法的局面才做 =====
        val rk = cells.indexOf('K'); val bk = cells.indexOf('k')
        // Reaching here means exactly one K and one k exist, so both indices are valid; same
        // column with nothing between means the kings face each other.
        if (rk % 9 == bk % 9 && between(rk, bk) == 0) out.add("将帅不能直接照面")
        // If the side to move already attacks the other king, the side that just moved was left in
        // check.
        val target = if (redToMove) bk else rk
        if (cells.indices.any { i -> val ch = cells[i]; ch != '.' && ch.isUpperCase() == redToMove && attacks(i, target) }) {
            out.add("非先行方正被将军，请检查局面或切换红黑先行")
        }
        return out.toList()
    }

    private fun between(a: Int, b: Int): Int {
        // Counts occupied cells strictly between a and b, stepping along the row when both share
        // one and otherwise along the column, so a and b must be distinct cells on a common line.
        val step = if (a / 9 == b / 9) (if (b > a) 1 else -1) else (if (b > a) 9 else -9)
        var n = 0; var i = a + step
        while (i != b) { if (cells[i] != '.') n++; i += step }
        return n
    }

    private fun attacks(from: Int, to: Int): Boolean {
        val ax = from % 9; val ay = from / 9; val bx = to % 9 - ax; val by = to / 9 - ay
        val red = cells[from].isUpperCase()
        // Advisors and elephants return false since they stay in their own half. Pawns attack
        // forward (row −1 for red, +1 for black) and sideways only once across the river.
        return when (cells[from].uppercaseChar()) {
            'R' -> (bx == 0 || by == 0) && between(from, to) == 0
            'C' -> (bx == 0 || by == 0) && between(from, to) == 1
            'N' -> when {
                // The leg is the cell next to the start in the long direction: from 0 to 11 (bx 2,
                // by 1) it is cell 1.
                abs(bx) == 2 && abs(by) == 1 -> cells[from + bx / 2] == '.'
                abs(bx) == 1 && abs(by) == 2 -> cells[from + (by / 2) * 9] == '.'
                else -> false
            }
            'K' -> abs(bx) + abs(by) == 1
            'P' -> (bx == 0 && by == if (red) -1 else 1) ||
                    ((if (red) ay <= 4 else ay >= 5) && abs(bx) == 1 && by == 0)
            else -> false
        }
    }

    companion object {
        const val STANDARD = "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR w - - 0 1"
    }
}
