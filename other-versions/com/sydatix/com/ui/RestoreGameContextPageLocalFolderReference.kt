/*
 * Same binding as the import reference: an (Int) -> Unit that calls pageLocalFolder on the
 * captured MainActivity.
 */
package com.sydatix.com.ui

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class RestoreGameContextPageLocalFolderReference : FunctionReferenceImpl, Function1<Int, Unit> {

    internal constructor(receiver: Any?) : super(1, receiver, MainActivity::class.java, "pageLocalFolder", "pageLocalFolder(I)V", 0)

    /**
     * The int is passed unchanged, and the receiver is cast to MainActivity on each call.
     */
    public override fun invoke(p1: Int) { (receiver as MainActivity).pageLocalFolder(p1) }
}
