/*
 * Bound (Int) -> Unit reference that calls pageBuiltin on a MainActivity, so page-change code can
 * take it as a plain function.
 */
package com.sydatix.com.ui

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class RestoreGameContextPageBuiltinReference : FunctionReferenceImpl, Function1<Int, Unit> {

    internal constructor(receiver: Any?) : super(1, receiver, MainActivity::class.java, "pageBuiltin", "pageBuiltin(I)V", 0)

    /**
     * The receiver is cast on each call, not at construction.
     */
    public override fun invoke(p1: Int) { (receiver as MainActivity).pageBuiltin(p1) }
}
