/*
 * Stores a piece offset and scale for each style in private SharedPreferences, using three float
 * keys per style. Both load and save pass the values through bounded(), so stored and returned
 * values always stay in range.
 */
package com.sydatix.com.ui

import android.content.Context

data class PieceCalibration(val offsetX: Float = 0f, val offsetY: Float = 0f, val scale: Float = 1f) {
    /**
     * Offsets are clamped to ±0.30 and scale to 0.70–1.30; for example, offsetX 0.5 becomes 0.30
     * and scale 2 becomes 1.30.
     */
    fun bounded() = copy(offsetX = offsetX.coerceIn(-.30f, .30f), offsetY = offsetY.coerceIn(-.30f, .30f), scale = scale.coerceIn(.70f, 1.30f))

    companion object {
        private const val PREFS = "local_style"
        // Style 3 uses keys without a number, such as piece_scale, while style 2 gives
        // piece_2_scale.
        private fun key(style: Int, field: String) = if (style == 3) "piece_$field" else "piece_${style}_$field"
        // Missing keys fall back to zero offsets and scale 1.
        fun load(context: Context, style: Int): PieceCalibration {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            return PieceCalibration(
                prefs.getFloat(key(style, "offset_x"), 0f),
                prefs.getFloat(key(style, "offset_y"), 0f),
                prefs.getFloat(key(style, "scale"), 1f)
            ).bounded()
        }
        fun save(context: Context, style: Int, value: PieceCalibration) {
            val safe = value.bounded()
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putFloat(key(style, "offset_x"), safe.offsetX)
                .putFloat(key(style, "offset_y"), safe.offsetY)
                .putFloat(key(style, "scale"), safe.scale)
                .apply()
        }
        // After removal, load returns the defaults for that style.
        fun clear(context: Context, style: Int) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove(key(style, "offset_x")).remove(key(style, "offset_y")).remove(key(style, "scale")).apply()
        }
    }
}
