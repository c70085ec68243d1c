package time

import java.text.DecimalFormat

internal val enabled: Boolean = false

// Four per-thread DecimalFormat slots
private val formatters =
        Array(4) {
            ThreadLocal<DecimalFormat>()
        }
