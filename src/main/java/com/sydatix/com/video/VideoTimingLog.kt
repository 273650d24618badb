/*
 * Records video-pipeline timing events to logcat and, after begin, to a per-run file in the app's
 * files directory; each line carries a run id, a stage name and optional details.
 */
package com.sydatix.com.video

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.io.File

internal object VideoTimingLog {
    private const val TAG = "YJVideoTiming"
    private var output: File? = null

    /**
     * Elapsed-realtime nanoseconds are monotonic, so differences between them are unaffected by
     * wall-clock changes.
     */
    fun now(): Long = SystemClock.elapsedRealtimeNanos()

    /**
     * Integer division truncates, e.g. 1_999_999 ns gives 1 ms.
     */
    fun ms(nanos: Long): Long = nanos / 1_000_000

    @Synchronized
    fun begin(context: Context, runId: Long) {
        // Each begin overwrites the file; events logged before the first begin reach logcat only.
        output = File(context.filesDir, "video_timing.log")
        runCatching {
            output?.writeText("run=$runId stage=log_ready\n")
        }
        Log.i(TAG, "run=$runId stage=log_ready")
    }

    @Synchronized
    fun event(runId: Long, stage: String, details: String = "") {
        val message = buildString {
            append("run=").append(runId)
            append(" stage=").append(stage)
            if (details.isNotEmpty()) append(' ').append(details)
        }
        Log.i(TAG, message)
        // File write failures are swallowed, so logging never interrupts the caller.
        runCatching { output?.appendText("$message\n") }
    }

    fun mark(runId: Long, stage: String, startedNs: Long, details: String = "") {
        event(runId, stage, "ms=${ms(now() - startedNs)}${if (details.isEmpty()) "" else " $details"}")
    }
}
