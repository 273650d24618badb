/*
 * Ends an annotation text-to-speech preview when its own utterance finishes or fails. Completion
 * and both error callbacks funnel into finish, which ignores other utterance ids. It then posts
 * the stop to the UI thread, where the stop runs only if the activity is still previewing under
 * the same sequence number.
 */
package com.sydatix.com.ui

import android.speech.tts.UtteranceProgressListener

class AnnotationTtsPreviewListener internal constructor(private val utteranceId: String, private val activity: MainActivity, private val sequence: Int) : UtteranceProgressListener() {

    public override fun onDone(utteranceId: String?) { this.finish(utteranceId) }

    @Deprecated("Android TTS callback")
    public override fun onError(utteranceId: String?) { this.finish(utteranceId) }

    public override fun onError(utteranceId: String?, errorCode: Int) { this.finish(utteranceId) }

    private fun finish(utteranceId: String?) {
        // A null id never equals the stored id, so it is ignored.
        if (utteranceId != this.utteranceId) {
            return
        } else {
            val activityRef: MainActivity = this.activity

            // If a newer preview has moved annotationTtsUtterance from 3 to 4, a late callback
            // built with 3 does nothing.
            val expected: Int = sequence
            // Only stop the preview if it is still the one this listener was created for
            val stopIfCurrent: Runnable = (object : Runnable {

                override fun run() {
                    if (activityRef.annotationTtsActive) {
                        if (activityRef.annotationTtsUtterance == expected) {
                            activityRef.stopAnnotationTtsPreview()
                        }
                    }
                }
            })

            // TTS callbacks may arrive on a background thread, so the check and the stop are run
            // on the UI thread.
            activity.runOnUiThread(stopIfCurrent)
        }
    }

    public override fun onStart(utteranceId: String?) {}
}
