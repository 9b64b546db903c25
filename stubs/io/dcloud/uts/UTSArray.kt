// Stand-in for the uni-app host runtime's io.dcloud.uts.UTSArray (the JS array) and its helpers.
package io.dcloud.uts

open class UTSArray<T>() : ArrayList<T>() {
    val length: Number
        get() = size

    fun push(vararg items: T): Number {
        addAll(items)
        return size
    }

    fun includes(item: T): Boolean = contains(item)

    fun splice(start: Number, deleteCount: Number): UTSArray<T> {
        // A negative start becomes 0 here; JavaScript's splice, which UTSArray follows, counts it
        // from the end.
        val from = start.toInt().coerceIn(0, size)
        val to = (from + deleteCount.toInt().coerceAtLeast(0)).coerceAtMost(size)
        val removed = UTSArray<T>()
        val range = subList(from, to)
        removed.addAll(range)
        range.clear()
        return removed
    }

    operator fun get(index: Number): T = get(index.toInt())

    companion object {
        @JvmStatic
        fun isArray(value: Any?): Boolean = value is UTSArray<*>
    }
}

fun <T> utsArrayOf(vararg items: T): UTSArray<T> {
    val result = UTSArray<T>()
    result.addAll(items)
    return result
}

fun <T> resolveUTSValueIterator(values: Iterable<T>): Iterable<T> = values
