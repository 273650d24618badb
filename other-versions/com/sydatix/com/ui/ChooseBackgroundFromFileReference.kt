/*
 * Wraps chooseBackgroundFromFile as a no-argument function; invoke casts the bound receiver to
 * VideoEditorActivity and calls that method.
 */
package com.sydatix.com.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ChooseBackgroundFromFileReference(receiver: Any?) : FunctionReferenceImpl(
    0, receiver, VideoEditorActivity::class.java, "chooseBackgroundFromFile", "chooseBackgroundFromFile()V", 0
), Function0<Unit> {
    override fun invoke() {
        (receiver as VideoEditorActivity).chooseBackgroundFromFile()
    }
}
