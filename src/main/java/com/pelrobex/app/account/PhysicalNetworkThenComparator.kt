package com.pelrobex.app.account

private class PhysicalNetworkThenComparator(
    private val primary: Comparator<Triple<*, *, *>>
) : Comparator<Triple<*, *, *>> {
    override fun compare(a: Triple<*, *, *>, b: Triple<*, *, *>): Int {
        // The third element is compared only when primary reports a tie, nulls first.
        primary.compare(a, b).let { if (it != 0) return it }
        return compareValues(a.third as Comparable<*>?, b.third as Comparable<*>?)
    }
}
