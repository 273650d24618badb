package com.sydatix.com.ui

import android.speech.tts.Voice

class VoiceNameThenComparator(
    private val first: Comparator<Voice>
) : Comparator<Voice> {
    override fun compare(left: Voice, right: Voice): Int {
        val primary = first.compare(left, right)
        return if (primary != 0) primary else compareValues(left.name, right.name)
    }
}
