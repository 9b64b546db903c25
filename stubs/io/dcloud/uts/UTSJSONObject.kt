// Stand-in for the uni-app host runtime's io.dcloud.uts.UTSJSONObject and its _uO literal builder.
package io.dcloud.uts

open class UTSJSONObject() {
    private val values = LinkedHashMap<String, Any?>()

    open operator fun get(key: String): Any? = values[key]

    open operator fun set(key: String, value: Any?) {
        values[key] = value
    }

    /**
     * Top-level keys only here; UTSJSONObject also resolves dotted key paths.
     */
    fun getString(key: String): String? = get(key) as? String

    fun toMap(): Map<String, Any?> = LinkedHashMap(values)

    override fun toString(): String = JSON.stringify(this)
}

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject {
    val result = UTSJSONObject()
    for ((key, value) in pairs) {
        result[key] = value
    }
    return result
}
