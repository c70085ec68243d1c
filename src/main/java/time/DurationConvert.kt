package time

import kotlin.time.DurationUnit
import kotlin.time.toTimeUnit

/** Converts [value] from [sourceUnit] to [targetUnit]. */
@Suppress("NOTHING_TO_INLINE") internal inline fun convertDuration(value: Long, sourceUnit: DurationUnit, targetUnit: DurationUnit): Long = targetUnit.toTimeUnit().convert(value, sourceUnit.toTimeUnit())
