/*
 * Wraps addText as a no-argument function, calling it on the bound receiver cast to
 * VideoEditorActivity.
 */
package com.sydatix.com.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class AddTextReference(receiver: Any?) : FunctionReferenceImpl(
    0, receiver, VideoEditorActivity::class.java, "addText", "addText()V", 0
), Function0<Unit> {
    override fun invoke() {
        (receiver as VideoEditorActivity).addText()
    }
}
