/*
 * Bundles one game's file name, title, root move node, player names and metadata; player names
 * default to empty strings and metadata to an empty map.
 */
package com.sydatix.com.chess

data class ChessGame(
    val fileName: String,
    val title: String,
    val root: MoveNode,
    val redPlayer: String = "",
    val blackPlayer: String = "",
    val metadata: Map<String, String> = emptyMap()
)
