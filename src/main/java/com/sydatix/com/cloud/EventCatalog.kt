/*
 * Holds the server's total game count together with the list of periods it offers.
 */
package com.sydatix.com.cloud

data class EventCatalog(val totalCount: Int, val months: List<EventMonth>)
