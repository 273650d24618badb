/*
 * Pairs an order number with an orderString, both plain strings.
 */
package com.sydatix.com.cloud

data class PaymentOrder(
    val orderNo: String,
    val orderString: String
)
