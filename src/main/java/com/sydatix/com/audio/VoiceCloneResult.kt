package com.sydatix.com.audio

/** 声音克隆结果。 */
data class VoiceCloneResult(val voiceId: String, val targetModel: String)
