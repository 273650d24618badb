/*
 * Holds twenty-five values fixed when the object is built: the activity, a range, counts, flags,
 * scales, texts, a list, two files, an optional Uri and three views. It passes them, unchanged, to
 * the static VideoGenerationActivity.start$lambda$12 when the Runnable executes.
 */
package com.sydatix.com.ui

import android.net.Uri
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import kotlin.ranges.IntRange

/** Runnable that forwards its captured values to VideoGenerationActivity. */
class VideoGenerationActivityLambda12(
    @JvmField val `$activity`: VideoGenerationActivity,
    @JvmField val `$range`: IntRange,
    @JvmField val `$count`: Int,
    @JvmField val `$enabled`: Boolean,
    @JvmField val `$scale`: Float,
    @JvmField val `$firstText`: String,
    @JvmField val `$secondText`: String,
    @JvmField val `$thirdText`: String,
    @JvmField val `$fourthText`: String,
    @JvmField val `$secondEnabled`: Boolean,
    @JvmField val `$items`: List<*>,
    @JvmField val `$thirdEnabled`: Boolean,
    @JvmField val `$secondCount`: Int,
    @JvmField val `$file`: File,
    @JvmField val `$thirdCount`: Int,
    @JvmField val `$fourthCount`: Int,
    @JvmField val `$fifthCount`: Int,
    @JvmField val `$uri`: Uri?,
    @JvmField val `$secondFile`: File,
    @JvmField val `$secondScale`: Float,
    @JvmField val `$sixthCount`: Int,
    @JvmField val `$fourthEnabled`: Boolean,
    @JvmField val `$textView`: TextView,
    @JvmField val `$progressBar`: ProgressBar,
    @JvmField val `$button`: Button
) : Runnable {
    /**
     * Does no work itself, and each run repeats the same call with the same stored values, so the
     * thread that invokes run is the thread the activity code runs on.
     */
    override fun run() {
        // Arguments follow constructor order and must match the static method's parameter order,
        // so adding or reordering a field means changing the constructor and this call together.
        VideoGenerationActivity.`start$lambda$12`(
    `$activity`,
    `$range`,
    `$count`,
    `$enabled`,
    `$scale`,
    `$firstText`,
    `$secondText`,
    `$thirdText`,
    `$fourthText`,
    `$secondEnabled`,
    `$items`,
    `$thirdEnabled`,
    `$secondCount`,
    `$file`,
    `$thirdCount`,
    `$fourthCount`,
    `$fifthCount`,
    `$uri`,
    `$secondFile`,
    `$secondScale`,
    `$sixthCount`,
    `$fourthEnabled`,
    `$textView`,
    `$progressBar`,
    `$button`)
    }
}
