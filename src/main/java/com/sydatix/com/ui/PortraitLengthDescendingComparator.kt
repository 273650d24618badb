/*
 * Refines a base ordering of Pairs by breaking its ties on the length of second, longest string
 * first.
 */
package com.sydatix.com.ui

/**
 * 先按给定比较器比较，相等时按 second 字符串长度降序比较。
 */
class PortraitLengthDescendingComparator<T>(internal val baseComparator: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val previousCompare = baseComparator.compare(a, b)
        // The arguments are swapped to make the order descending: lengths 3 for a and 5 for b give
        // compareValues(5, 3), which is positive, so b sorts first.
        return if (previousCompare != 0) previousCompare else compareValues(((b as Pair<*, *>).second as String).length, ((a as Pair<*, *>).second as String).length)
    }
}
