package com.sydatix.com.ui

import android.content.Context

object BuiltinChessLibrary {
    fun loadIndex(context: Context): BuiltinChessIndex =
        throw UnsupportedOperationException("Records and libraries (issue 4)")
}
