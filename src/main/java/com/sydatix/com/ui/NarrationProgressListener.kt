package com.sydatix.com.ui

import android.speech.tts.UtteranceProgressListener
import java.util.concurrent.CountDownLatch

class NarrationProgressListener(
    private val targetId: String,
    private val latch: CountDownLatch
) : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) = Unit

    override fun onDone(utteranceId: String?) {
        if (utteranceId == targetId) latch.countDown()
    }

    @Deprecated("Deprecated callback")
    override fun onError(utteranceId: String?) {
        if (utteranceId == targetId) latch.countDown()
    }

    override fun onStop(utteranceId: String?, interrupted: Boolean) {
        if (utteranceId == targetId) latch.countDown()
    }
}
