/*
 * One voice entry parsed from the server's voice list.
 */
package com.sydatix.com.audio

data class CloudVoice(
    val provider: String,
    val id: String,
    val name: String,
    val model: String,
    val previewUrl: String,
    val isDefault: Boolean
)
