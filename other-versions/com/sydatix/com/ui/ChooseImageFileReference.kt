/*
 * Wraps chooseImageFile as a no-argument function, calling it on the bound receiver cast to
 * VideoEditorActivity.
 */
package com.sydatix.com.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ChooseImageFileReference(receiver: Any?) : FunctionReferenceImpl(
    0, receiver, VideoEditorActivity::class.java, "chooseImageFile", "chooseImageFile()V", 0
), Function0<Unit> {
    override fun invoke() {
        (receiver as VideoEditorActivity).chooseImageFile()
    }
}
