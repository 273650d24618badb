/*
 * Bound (Int, Int) -> Unit reference to validateMove on a specific MainActivity, usable wherever a
 * two-int callback is expected.
 */
package com.sydatix.com.ui

import kotlin.Unit
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ValidateMoveReference : FunctionReferenceImpl, Function2<Int, Int, Unit> {

    internal constructor(receiver: Any?) : super(2, receiver, MainActivity::class.java, "validateMove", "validateMove(II)V", 0)

    /**
     * Both ints are passed in order, and a receiver that is not a MainActivity fails the cast.
     */
    public override operator fun invoke(p1: Int, p2: Int) { (receiver as MainActivity).validateMove(p1, p2) }
}
