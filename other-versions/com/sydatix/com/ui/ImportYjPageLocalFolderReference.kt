/*
 * Bound function reference that lets code holding an (Int) -> Unit call pageLocalFolder on a given
 * MainActivity.
 */
package com.sydatix.com.ui

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ImportYjPageLocalFolderReference : FunctionReferenceImpl, Function1<Int, Unit> {

    /**
     * The receiver must be a MainActivity, or invoke fails its cast.
     */
    internal constructor(receiver: Any?) : super(1, receiver, MainActivity::class.java, "pageLocalFolder", "pageLocalFolder(I)V", 0)

    public override fun invoke(p1: Int) { (receiver as MainActivity).pageLocalFolder(p1) }
}
