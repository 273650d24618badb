/*
 * Wraps a single value: the remaining character count as a Long.
 */
package com.sydatix.com.cloud

data class TtsAccount(
    val remainingChars: Long
)
