/*
 * Bound (Int) -> Unit reference that forwards its page argument to pageEvent on the captured
 * MainActivity.
 */
package com.sydatix.com.ui

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class RestoreGameContextPageEventReference : FunctionReferenceImpl, Function1<Int, Unit> {

    internal constructor(receiver: Any?) : super(1, receiver, MainActivity::class.java, "pageEvent", "pageEvent(I)V", 0)

    /**
     * A receiver other than a MainActivity fails only when invoked.
     */
    public override fun invoke(p1: Int) { (receiver as MainActivity).pageEvent(p1) }
}
