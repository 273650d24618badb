package com.sydatix.com.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class GenerationStopCheckAlt(
    receiver: Any
) : FunctionReferenceImpl(0, receiver, VideoGenerationActivity::class.java, "generationShouldStop", "generationShouldStop()Z", 0), Function0<Any?> {
    override fun invoke(): Boolean {
        return (this.receiver as VideoGenerationActivity).generationShouldStop()
    }
}
