/*
 * Wraps selectBackgroundImageRegion as a no-argument function; invoke casts the bound receiver to
 * VideoEditorActivity and calls that method.
 */
package com.sydatix.com.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SelectBackgroundImageRegionReference(receiver: Any?) : FunctionReferenceImpl(
    0, receiver, VideoEditorActivity::class.java, "selectBackgroundImageRegion", "selectBackgroundImageRegion()V", 0
), Function0<Unit> {
    override fun invoke() {
        (receiver as VideoEditorActivity).selectBackgroundImageRegion()
    }
}
