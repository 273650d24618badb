/*
 * Persists move-marker preferences in one private SharedPreferences file: a style limited to
 * CORNERS or GLOW, a brightness kept within 0–100, and a flag for branch arrows. Each loader
 * returns a default when nothing is stored, and writes use apply(), so they reach disk
 * asynchronously.
 */
package com.sydatix.com.ui

import android.content.Context

object MoveMarkerSettings {
    const val CORNERS = 0
    const val GLOW = 1
    const val DEFAULT_BRIGHTNESS = 75

    private const val PREFS = "move_marker_settings"
    private const val STYLE = "style"
    private const val BRIGHTNESS = "brightness"
    private const val BRANCH_ARROWS = "branch_arrows"

    /**
     * Any stored value other than GLOW, including unknown ints, reads as CORNERS.
     */
    fun load(context: Context): Int = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getInt(STYLE, CORNERS).takeIf { it == GLOW } ?: CORNERS

    /**
     * Normalises on write the same way, so only CORNERS or GLOW is ever stored.
     */
    fun save(context: Context, style: Int) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit().putInt(STYLE, if (style == GLOW) GLOW else CORNERS).apply()

    /** 走法标记的亮度（0 … 100）。 */
    fun loadBrightness(context: Context): Int = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getInt(BRIGHTNESS, DEFAULT_BRIGHTNESS).coerceIn(0, 100)

    /**
     * Clamped on save as well as on load, so 150 is stored as 100.
     */
    fun saveBrightness(context: Context, brightness: Int) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit().putInt(BRIGHTNESS, brightness.coerceIn(0, 100)).apply()

    /** 是否显示分支走法箭头。 */
    fun loadBranchArrows(context: Context): Boolean = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getBoolean(BRANCH_ARROWS, false)

    /**
     * When nothing has been saved, branch arrows load as off.
     */
    fun saveBranchArrows(context: Context, enabled: Boolean) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit().putBoolean(BRANCH_ARROWS, enabled).apply()
}
