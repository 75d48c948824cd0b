/*
 * Orders triples by their second element, nulls first. A non-Comparable value fails the cast.
 */
package com.pelrobex.app.account

private class PhysicalNetworkComparator : Comparator<Triple<*, *, *>> {
    override fun compare(a: Triple<*, *, *>, b: Triple<*, *, *>): Int =
        compareValues(a.second as Comparable<*>?, b.second as Comparable<*>?)
}
