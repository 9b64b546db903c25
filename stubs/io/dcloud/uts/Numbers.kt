// Stand-in for the uni-app host runtime's JS number helpers (operators, numberEquals, UTSNumber, Math, toString(radix)).
package io.dcloud.uts

private fun isIntegral(n: Number): Boolean = n is Int || n is Long || n is Short || n is Byte

/** A JS number as the narrowest fitting Kotlin type: Int, then Long, then Double. */
internal fun jsNumber(value: Double): Number {
    if (value.isNaN() || value.isInfinite() || value != kotlin.math.floor(value) || kotlin.math.abs(value) > 9007199254740991.0) {
        return value
    }
    if (value == 0.0 && 1.0 / value < 0) return value
    val asLong = value.toLong()
    return if (asLong >= Int.MIN_VALUE && asLong <= Int.MAX_VALUE) asLong.toInt() else asLong
}

private fun jsNumber(value: Long): Number =
    if (value >= Int.MIN_VALUE && value <= Int.MAX_VALUE) value.toInt() else value

private inline fun integralOr(a: Number, b: Number, exact: (Long, Long) -> Long, fallback: (Double, Double) -> Double): Number {
    if (isIntegral(a) && isIntegral(b)) {
        try {
            return jsNumber(exact(a.toLong(), b.toLong()))
        } catch (_: ArithmeticException) {
        }
    }
    return jsNumber(fallback(a.toDouble(), b.toDouble()))
}

/**
 * Unlike JS, where every comparison with NaN is false, Double.compareTo ranks NaN above every
 * number, so NaN > 1 is true here.
 */
operator fun Number.compareTo(other: Number): Int =
    if (isIntegral(this) && isIntegral(other)) this.toLong().compareTo(other.toLong())
    else this.toDouble().compareTo(other.toDouble())

operator fun Number.plus(other: Number): Number = integralOr(this, other, { x, y -> java.lang.Math.addExact(x, y) }, { x, y -> x + y })

operator fun Number.minus(other: Number): Number = integralOr(this, other, { x, y -> java.lang.Math.subtractExact(x, y) }, { x, y -> x - y })

operator fun Number.times(other: Number): Number = integralOr(this, other, { x, y -> java.lang.Math.multiplyExact(x, y) }, { x, y -> x * y })

operator fun Number.div(other: Number): Number = jsNumber(this.toDouble() / other.toDouble())

operator fun Number.rem(other: Number): Number =
    if (isIntegral(this) && isIntegral(other) && other.toLong() != 0L) jsNumber(this.toLong() % other.toLong())
    else jsNumber(this.toDouble() % other.toDouble())

operator fun Number.inc(): Number = this + 1

operator fun Number.dec(): Number = this - 1

/** JS ===: numbers compare by value, anything else by identity. */
fun numberEquals(a: Any?, b: Any?): Boolean {
    if (a is Number && b is Number) {
        return if (isIntegral(a) && isIntegral(b)) a.toLong() == b.toLong() else a.toDouble() == b.toDouble()
    }
    return a === b
}

/** JS Number.prototype.toString(radix); integral doubles print without ".0". */
fun Any?.toString(radix: Number): String {
    if (this !is Number) return this.toString()
    val value = jsNumber(this.toDouble())
    if (isIntegral(this)) return java.lang.Long.toString(this.toLong(), radix.toInt())
    if (isIntegral(value)) return java.lang.Long.toString(value.toLong(), radix.toInt())
    // Unlike JS, a fractional value ignores the radix and prints in Kotlin's decimal form, so 0.5
    // with radix 2 gives "0.5" where JS gives "0.1".
    return this.toString()
}

/** Kotlin's own toLowerCase is an error now; the host keeps the JS name. */
fun String.toLowerCase(): String = this.lowercase()

object UTSNumber {
    // A hex string such as "0x10" gives NaN here, where JS Number() gives 16.
    @JvmStatic
    fun from(value: Any?): Number = when (value) {
        null -> 0
        is Number -> if (isIntegral(value)) jsNumber(value.toLong()) else jsNumber(value.toDouble())
        is Boolean -> if (value) 1 else 0
        is String -> value.trim().let { if (it.isEmpty()) 0 else it.toDoubleOrNull()?.let(::jsNumber) ?: Double.NaN }
        else -> Double.NaN
    }

    @JvmStatic
    fun isFinite(value: Number): Boolean = isIntegral(value) || value.toDouble().isFinite()
}

object Math {
    @JvmStatic
    fun floor(value: Number): Number = if (isIntegral(value)) value else jsNumber(kotlin.math.floor(value.toDouble()))

    @JvmStatic
    fun min(vararg values: Number): Number {
        var result: Number = Double.POSITIVE_INFINITY
        for (value in values) {
            if (value.toDouble().isNaN()) return Double.NaN
            if (value < result) result = value
        }
        return result
    }

    @JvmStatic
    fun max(vararg values: Number): Number {
        var result: Number = Double.NEGATIVE_INFINITY
        for (value in values) {
            if (value.toDouble().isNaN()) return Double.NaN
            if (value > result) result = value
        }
        return result
    }

}
