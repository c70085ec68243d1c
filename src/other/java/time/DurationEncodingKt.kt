package time

// The value is shifted left by one; the lowest bit carries the flag.
private fun rawWithFlag(raw: Long, flag: Int) = DurationRaw((raw shl 1) + flag)

private fun rawLong(raw: Long) = DurationRaw((raw shl 1) + 1)

private fun scaleMillis(millis: Long) = millis * 1_000_000

internal fun ofRawWithFlag(rawNanos: Long, flag: Int) = rawWithFlag(rawNanos, flag)

internal fun ofRawLong(rawNanos: Long) = rawLong(rawNanos)

internal fun millisToNanos(millis: Long) = scaleMillis(millis)
