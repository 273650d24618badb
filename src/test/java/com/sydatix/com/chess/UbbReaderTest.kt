/*
 * Tests UbbReader, which turns DhtmlXQ game text into a ChessGame tree. The root holds the
 * starting FEN, and each child node carries its move's coordinate text, Chinese move name, depth,
 * comment and resulting FEN. Each test reads the main line through line() and checks names,
 * positions, comments and the title. The last test checks that unreadable input is refused with an
 * IllegalArgumentException whose message is meant for the user.
 */
package com.sydatix.com.chess

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class UbbReaderTest {
    /**
     * Follows the first child from the root until a node has none. The list therefore starts with
     * the root and then holds one node per main-line move, and any side variations are never
     * visited.
     */
    private fun line(game: ChessGame) = generateSequence(game.root) { it.children.firstOrNull() }.toList()

    @Test
    fun binitCapturesCommentsAndFrontRearNames() {
        val game = UbbReader.read(File("src/main/assets/builtin/games/cj001.ubb").readText(), "cj001.ubb")
        val moves = line(game)
        assertEquals("r3k4/9/9/9/9/7R1/9/9/7R1/3K5 w - - 0 1", moves[0].fen)
        // Two red rooks on one file: the one nearer black is 前.
        assertEquals(listOf("前车进五", "将５进１", "后车进七", "将５进１", "前车平九"), moves.drop(1).map { it.moveName })
        assertEquals(listOf("h4h9", "e9e8", "h1h8", "e8e7", "h9a9"), moves.drop(1).map { it.move })
        // On the main line a node's depth equals its index in the list, with the root at 0.
        assertEquals(listOf(0, 1, 2, 3, 4, 5), moves.map { it.depth })
        // The capture removes the black rook.
        assertEquals("R8/7R1/4k4/9/9/9/9/9/9/3K5 b - - 0 3", moves[5].fen)
        assertEquals("红方双车同在一路，轮番将军。", moves[0].comment)
        assertEquals("", moves[2].comment)
        assertEquals("前车横吃黑车。\n黑方已无还手之力。", moves[5].comment)
        assertEquals("双车错杀", game.title)
    }

    @Test
    fun standardOpeningBlackNamesAndBlackFrontPiece() {
        // With no binit block the game starts from the standard position, and the title here comes
        // from the file name passed as the second argument, without its folder or extension.
        val opening = UbbReader.read("[DhtmlXQ][DhtmlXQ_movelist]69471242[/DhtmlXQ_movelist][/DhtmlXQ]", "games/飞相.ubb")
        val moves = line(opening)
        assertEquals(PositionSetup.STANDARD, moves[0].fen)
        assertEquals(listOf("相三进五", "炮２平５"), moves.drop(1).map { it.moveName })
        assertEquals("飞相", opening.title)

        // Black moves first here; black's front piece is the one nearer red.
        val binit = "99".repeat(4) + "49" + "99".repeat(11) + "99".repeat(4) + "40" + "99".repeat(4) + "12" + "15" + "99".repeat(5)
        val cannons = line(UbbReader.read("[DhtmlXQ][DhtmlXQ_binit]$binit[/DhtmlXQ_binit][DhtmlXQ_movelist]1517[/DhtmlXQ_movelist][/DhtmlXQ]"))
        // Black is to move in the starting FEN. After black's move the side flips to w and the
        // full-move counter goes from 1 to 2.
        assertEquals("4k4/9/1c7/9/9/1c7/9/9/9/4K4 b - - 0 1", cannons[0].fen)
        assertEquals("前炮进２", cannons[1].moveName)
        assertEquals("4k4/9/1c7/9/9/9/9/1c7/9/4K4 w - - 0 2", cannons[1].fen)
    }

    @Test
    fun unreadableTextIsRefusedWithAMessage() {
        // Fails the test if read returns normally or throws another exception type, and otherwise
        // returns the refusal text so it can be compared exactly.
        fun refusal(text: String) = assertThrows(IllegalArgumentException::class.java) { UbbReader.read(text) }.message
        assertEquals("不是东萍（DhtmlXQ）格式的棋谱", refusal("炮二平五 马８进７"))
        assertEquals("棋谱的着法列表无法读取", refusal("[DhtmlXQ][DhtmlXQ_movelist]774770a2[/DhtmlXQ_movelist][/DhtmlXQ]"))
        assertEquals("棋谱的初始局面（binit）无法读取", refusal("[DhtmlXQ][DhtmlXQ_binit]8979[/DhtmlXQ_binit][/DhtmlXQ]"))
        // Move numbers in refusal messages count from 1.
        assertEquals("棋谱第1步的起点没有棋子", refusal("[DhtmlXQ][DhtmlXQ_movelist]4544[/DhtmlXQ_movelist][/DhtmlXQ]"))
    }
}
