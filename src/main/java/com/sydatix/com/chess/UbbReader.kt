/*
 * Reads DhtmlXQ (UBB) record text into a ChessGame: title, players, the start position (binit, else
 * the standard opening), the main line from movelist and the comments commentN. Moves are applied to
 * the position as written; legality is not checked.
 */
package com.sydatix.com.chess

object UbbReader {
    private val tag = Regex("""\[DhtmlXQ_([A-Za-z0-9_]+)](.*?)\[/DhtmlXQ_\1]""", RegexOption.DOT_MATCHES_ALL)
    /** binit order for each side: rooks, horses, elephants, advisors, king, cannons, pawns. */
    private const val BINIT_ORDER = "RNBAKABNRCCPPPPP"
    private const val RED_DIGITS = "一二三四五六七八九"
    private const val BLACK_DIGITS = "１２３４５６７８９"

    fun read(text: String, fileName: String = ""): ChessGame {
        val tags = tag.findAll(text).associate { it.groupValues[1] to it.groupValues[2].trim() }
        require(text.contains("[DhtmlXQ") && tags.isNotEmpty()) { "不是东萍（DhtmlXQ）格式的棋谱" }
        val cells = tags["binit"]?.takeIf { it.isNotEmpty() }?.let(::binit) ?: PositionSetup(PositionSetup.STANDARD).cells.copyOf()
        val moves = tags["movelist"].orEmpty().filterNot(Char::isWhitespace)
        require(moves.length % 4 == 0 && moves.all(Char::isDigit)) { "棋谱的着法列表无法读取" }
        fun comment(index: Int) = tags["comment$index"].orEmpty().replace("||", "\n")
        var redToMove = moves.length < 4 || cells[moves[1].digitToInt() * 9 + moves[0].digitToInt()].isUpperCase()
        var fullMove = 1
        fun fen() = fenOf(cells) + (if (redToMove) " w" else " b") + " - - 0 $fullMove"
        val root = MoveNode(0, "", "", fen(), comment(0), 0, 0, mutableListOf())
        var parent = root
        for (index in 1..moves.length / 4) {
            val (fx, fy, tx, ty) = moves.substring(index * 4 - 4, index * 4).map { it.digitToInt() }
            require(fx <= 8 && tx <= 8) { "棋谱第${index}步无法读取" }
            val from = fy * 9 + fx
            val to = ty * 9 + tx
            require(cells[from] != '.') { "棋谱第${index}步的起点没有棋子" }
            val name = moveName(cells, from, to)
            val red = cells[from].isUpperCase()
            cells[to] = cells[from]
            cells[from] = '.'
            redToMove = !red
            if (!red) fullMove++
            val move = "${'a' + fx}${9 - fy}${'a' + tx}${9 - ty}"
            val node = MoveNode(index, move, name, fen(), comment(index), index, 0, mutableListOf())
            parent.children.add(node)
            parent = node
        }
        val title = tags["title"].orEmpty().ifBlank { fileName.substringAfterLast('/').substringBeforeLast('.') }
        return ChessGame(
            fileName,
            title.ifBlank { "未命名棋谱" },
            root,
            tags["red"].orEmpty(),
            tags["black"].orEmpty(),
            tags.filterKeys { it != "movelist" && it != "binit" && !it.startsWith("comment") }
        )
    }

    private fun binit(text: String): CharArray {
        require(text.length == 64 && text.all(Char::isDigit)) { "棋谱的初始局面（binit）无法读取" }
        val cells = CharArray(90) { '.' }
        for (i in 0 until 32) {
            val x = text[i * 2].digitToInt()
            val y = text[i * 2 + 1].digitToInt()
            if (x > 8) continue // 99: the piece is not on the board
            val piece = BINIT_ORDER[i % 16]
            cells[y * 9 + x] = if (i < 16) piece else piece.lowercaseChar()
        }
        return cells
    }

    private fun fenOf(cells: CharArray): String = (0 until 10).joinToString("/") { row ->
        buildString {
            var empty = 0
            for (column in 0 until 9) {
                val piece = cells[row * 9 + column]
                if (piece == '.') empty++ else {
                    if (empty > 0) append(empty)
                    empty = 0
                    append(piece)
                }
            }
            if (empty > 0) append(empty)
        }
    }

    /** The Chinese name of a move, such as "炮二平五" or "前车进一", before it is made. */
    private fun moveName(cells: CharArray, from: Int, to: Int): String {
        val piece = cells[from]
        val red = piece.isUpperCase()
        val kind = piece.uppercaseChar()
        val pieceName = (if (red) "帅仕相马车炮兵" else "将士象马车炮卒")["KABNRCP".indexOf(kind).coerceAtLeast(0)]
        val digits = if (red) RED_DIGITS else BLACK_DIGITS
        // Files count from each side's right: red's file 一 is column 8, black's １ is column 0.
        fun file(column: Int) = digits[if (red) 8 - column else column]
        val fx = from % 9
        val fy = from / 9
        val tx = to % 9
        val ty = to / 9
        // Pieces of the same kind on the same file, front first (nearest the opponent).
        val sameFile = (0 until 10).filter { cells[it * 9 + fx] == piece }.let { if (red) it else it.reversed() }
        val head = when (sameFile.size) {
            1 -> "$pieceName${file(fx)}"
            2 -> "${"前后"[sameFile.indexOf(fy)]}$pieceName"
            3 -> "${"前中后"[sameFile.indexOf(fy)]}$pieceName"
            else -> "${digits[sameFile.indexOf(fy)]}$pieceName"
        }
        val action = when {
            fy == ty -> "平${file(tx)}"
            else -> (if ((ty < fy) == red) "进" else "退") +
                (if (kind in "NBA") file(tx) else digits[kotlin.math.abs(ty - fy) - 1])
        }
        return head + action
    }
}
