/*
 * Wraps selectSubtitleRegion as a no-argument function; invoke casts the bound receiver to
 * VideoEditorActivity and calls it.
 */
package com.sydatix.com.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SelectSubtitleRegionReference(receiver: Any?) : FunctionReferenceImpl(
    0, receiver, VideoEditorActivity::class.java, "selectSubtitleRegion", "selectSubtitleRegion()V", 0
), Function0<Unit> {
    override fun invoke() {
        (receiver as VideoEditorActivity).selectSubtitleRegion()
    }
}
