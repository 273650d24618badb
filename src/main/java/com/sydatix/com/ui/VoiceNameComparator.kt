package com.sydatix.com.ui

import android.speech.tts.Voice

/** Breaks ties of the given comparator by voice name. */
class VoiceNameComparator<T>(
    private val previousComparator: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previous = previousComparator.compare(a, b)
        return if (previous != 0) previous
        else compareValues((a as Voice).name, (b as Voice).name)
    }
}
