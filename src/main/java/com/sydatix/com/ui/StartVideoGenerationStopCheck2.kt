package com.sydatix.com.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to generationShouldStop used by the generation worker. */
internal class StartVideoGenerationStopCheck2(
    `$receiver`: VideoGenerationActivity
) : FunctionReferenceImpl(0, `$receiver`, VideoGenerationActivity::class.java, "generationShouldStop", "generationShouldStop()Z", 0), Function0<Any?> {
    override fun invoke(): Boolean = (receiver as VideoGenerationActivity).generationShouldStop()
}
