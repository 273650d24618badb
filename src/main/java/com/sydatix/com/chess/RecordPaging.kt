/*
 * Turns a swipe into a paging step and applies it to a record index, returning null when out of
 * range.
 */
package com.sydatix.com.chess

import kotlin.math.abs

object RecordPaging {
    fun nextIndex(size: Int, current: Int, direction: Int): Int? {
        if (current !in 0 until size || direction !in listOf(-1, 1)) return null
        return (current + direction).takeIf { it in 0 until size }
    }

    fun direction(dx: Float, dy: Float, density: Float): Int? {
        val dominant = if (abs(dx) >= abs(dy)) dx else dy
        // Below 56 density units is no swipe; negative (left/up) pages forward.
        if (abs(dominant) < 56 * density) return null
        return if (dominant < 0) 1 else -1
    }
}
