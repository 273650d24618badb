/*
 * Immutable summary of one remote chess game and its move count.
 */
package com.sydatix.com.cloud

data class RemoteChessGame(
    val id: Long,
    val title: String,
    val redPlayer: String,
    val blackPlayer: String,
    val result: String,
    val date: String,
    val moveCount: Int
)
