/*
 * Orders pairs by their Int second value, largest first.
 */
package com.pelrera.vorax

import kotlin.comparisons.compareValues

class PairSecondDescending<T> : Comparator<Pair<T, Int>> {
    override fun compare(a: Pair<T, Int>, b: Pair<T, Int>) = compareValues(b.second, a.second)
}
