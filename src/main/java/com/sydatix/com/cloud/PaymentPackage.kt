/*
 * Immutable package record: id, name, price in amountFen, and chars.
 */
package com.sydatix.com.cloud

data class PaymentPackage(
    val id: String,
    val name: String,
    val amountFen: Long,
    val chars: Long
)
