/*
 * Bound no-argument reference that triggers playSelectionSound on the MainActivity supplied as its
 * receiver.
 */
package com.sydatix.com.ui

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PlaySelectionSoundReference : FunctionReferenceImpl, Function0<Unit> {

    internal constructor(receiver: Any?) : super(0, receiver, MainActivity::class.java, "playSelectionSound", "playSelectionSound()V", 0)

    /**
     * Arity 0 matches Function0, and the receiver is cast to MainActivity on every invoke.
     */
    public override operator fun invoke() { (receiver as MainActivity).playSelectionSound() }
}
