package com.sydatix.com.ui

import android.speech.tts.Voice

class VoiceNetworkComparator : Comparator<Voice> {
    override fun compare(left: Voice, right: Voice): Int =
        compareValues(left.isNetworkConnectionRequired, right.isNetworkConnectionRequired)
}
