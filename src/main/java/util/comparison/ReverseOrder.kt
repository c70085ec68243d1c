/*
 * A singleton comparator that swaps its arguments to invert natural ordering; its reversed()
 * returns NaturalOrder.
 */
package util.comparison

internal object ReverseOrder : Comparator<Comparable<Any>> {
    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int = b.compareTo(a)
    override fun reversed(): Comparator<Comparable<Any>> = NaturalOrder
}
