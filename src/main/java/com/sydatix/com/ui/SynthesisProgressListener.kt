/*
 * Lets a caller wait on the latch until the text-to-speech engine reports the utterance with the
 * stored id as finished or failed; other ids are ignored.
 */
package com.sydatix.com.ui

import android.speech.tts.UtteranceProgressListener
import java.util.concurrent.CountDownLatch

/** Releases the latch once the tracked utterance finishes or fails. */
class SynthesisProgressListener internal constructor(
    private val id: String,
    private val latch: CountDownLatch
) : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) = Unit

    override fun onDone(utteranceId: String?) {
        if (utteranceId == id) latch.countDown()
    }

    @Deprecated("Deprecated callback")
    override fun onError(utteranceId: String?) {
        // Counting down on error too keeps a waiting caller from blocking forever after failure.
        if (utteranceId == id) latch.countDown()
    }
}
