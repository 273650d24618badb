/*
 * One page of remote games, a nullable nextCursor and hasMore flag.
 */
package com.sydatix.com.cloud

data class RemoteGamePage(
    val games: List<RemoteChessGame>,
    val nextCursor: Long?,
    val hasMore: Boolean
)
