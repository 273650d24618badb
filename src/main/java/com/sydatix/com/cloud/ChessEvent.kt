/*
 * Immutable record of a named event with its game count and first and last date strings.
 */
package com.sydatix.com.cloud

data class ChessEvent(
    val field: String,
    val name: String,
    val gameCount: Int,
    val firstDate: String,
    val lastDate: String
)
