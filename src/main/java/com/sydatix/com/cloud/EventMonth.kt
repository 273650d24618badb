/*
 * Pairs one catalog period string with the number of games it holds.
 */
package com.sydatix.com.cloud

data class EventMonth(val value: String, val gameCount: Int)
