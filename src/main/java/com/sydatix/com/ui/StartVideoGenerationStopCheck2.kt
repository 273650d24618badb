package com.sydatix.com.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to generationShouldStop used by the generation worker. */
internal class StartVideoGenerationStopCheck2(
    activity: VideoGenerationActivity
) : FunctionReferenceImpl(0, activity, VideoGenerationActivity::class.java, "generationShouldStop", "generationShouldStop()Z", 0), Function0<Any?> {
    override fun invoke(): Boolean = (receiver as VideoGenerationActivity).generationShouldStop()
}
