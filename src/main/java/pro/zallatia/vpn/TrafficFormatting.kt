package pro.zallatia.vpn

import java.util.Locale

/**
 * Uses powers of 1000, and negatives print as "0 Б". For example, 1_500_000 gives "1.5 МБ".
 */
fun formatDecimalTrafficBytes(value: Long): String {
    val nonNegativeValue = value.coerceAtLeast(0L)
    if (nonNegativeValue < 1_000L) {
        return "$nonNegativeValue Б"
    }

    val units = arrayOf("КБ", "МБ", "ГБ", "ТБ")
    var amount = nonNegativeValue.toDouble()
    var unitIndex = -1
    // 999.95 and up would print as "1000.0" of a unit, so it moves on to the next one.
    do {
        amount /= 1_000.0
        unitIndex += 1
    } while (amount >= 999.95 && unitIndex < units.lastIndex)

    // Locale.ROOT keeps a dot as the decimal separator on every device.
    return String.format(Locale.ROOT, "%.1f %s", amount, units[unitIndex])
}
