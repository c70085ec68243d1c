package util.comparison

/**
 * Compares two nullable comparable values. `null` is considered to be less than any non-null value.
 */
public fun <T : Comparable<*>> compareNullable(a: T?, b: T?): Int {
    // The identity check also covers two nulls, which compare as equal.
    if (a === b) return 0
    if (a == null) return -1
    if (b == null) return 1

    // Both are non-null here; the cast assumes a accepts b's type in compareTo.
    @Suppress("UNCHECKED_CAST")
    return (a as Comparable<Any>).compareTo(b)
}

/** Returns a comparator that imposes the _natural ordering_
 * on elements that implement the [Comparable] interface.
 */
@Suppress("UNCHECKED_CAST")
public fun <T: Comparable<T>> naturalOrder(): Comparator<T> = NaturalOrder as Comparator<T>
