/*
 * Orders Pair values by their first component, ascending; compareValues puts a null first before
 * any non-null value.
 */
package com.sydatix.com.ui

/**
 * 按 Pair 的 first 升序比较。
 */
class PortraitFirstComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((a as Pair<*, *>).first as Comparable<*>?, (b as Pair<*, *>).first as Comparable<*>?)
    }
}
