// Stand-in for the uni-app host runtime's io.dcloud.uts.JSON (JS JSON.parse/stringify over UTS types).
package io.dcloud.uts

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.lang.reflect.Field
import java.lang.reflect.Modifier

object JSON {
    @PublishedApi
    internal val gson: Gson = GsonBuilder()
        .registerTypeHierarchyAdapter(UTSJSONObject::class.java, JsonDeserializer { json, _, _ -> toValue(json) as? UTSJSONObject })
        .registerTypeHierarchyAdapter(UTSArray::class.java, JsonDeserializer { json, _, _ -> toValue(json) as? UTSArray<*> })
        .registerTypeAdapter(Number::class.java, JsonDeserializer { json, _, _ -> toValue(json) as? Number })
        .create()

    /** Objects become UTSJSONObject, arrays UTSArray, numbers Int/Long/Double. */
    @JvmStatic
    fun parse(text: String): Any? = toValue(JsonParser.parseString(text))

    @JvmStatic
    fun parseObject(text: String): UTSJSONObject? = try {
        parse(text) as? UTSJSONObject
    } catch (_: Exception) {
        null
    }

    /** Null when the text is no object or a field marked @JsonNotNull is missing or null. */
    @JvmName("parseType")
    inline fun <reified T> parse(text: String): T? = parseAs(text, T::class.java)

    @JvmStatic
    fun <T> parseAs(text: String, type: Class<T>): T? {
        val element = JsonParser.parseString(text)
        if (!element.isJsonObject) return null
        val json = element.asJsonObject
        for (field in fieldsOf(type)) {
            if (field.isAnnotationPresent(JsonNotNull::class.java)) {
                val value = json.get(field.name)
                if (value == null || value.isJsonNull) return null
            }
        }
        return gson.fromJson(json, type)
    }

    @JvmStatic
    fun stringify(value: Any?): String {
        val out = StringBuilder()
        write(out, value)
        return out.toString()
    }

    private fun toValue(element: JsonElement?): Any? {
        if (element == null || element.isJsonNull) return null
        if (element.isJsonObject) {
            val result = UTSJSONObject()
            for ((key, item) in (element as JsonObject).entrySet()) result[key] = toValue(item)
            return result
        }
        if (element.isJsonArray) {
            val result = UTSArray<Any?>()
            for (item in element as JsonArray) result.add(toValue(item))
            return result
        }
        val primitive = element.asJsonPrimitive
        if (primitive.isBoolean) return primitive.asBoolean
        if (primitive.isNumber) {
            val decimal = primitive.asBigDecimal
            return try {
                val exact = decimal.longValueExact()
                if (exact >= Int.MIN_VALUE && exact <= Int.MAX_VALUE) exact.toInt() else exact
            } catch (_: ArithmeticException) {
                jsNumber(decimal.toDouble())
            }
        }
        return primitive.asString
    }

    private fun fieldsOf(type: Class<*>): List<Field> {
        val result = ArrayList<Field>()
        var current: Class<*>? = type
        while (current != null && current != Any::class.java && current != UTSObject::class.java && current != UTSJSONObject::class.java) {
            for (field in current.declaredFields) {
                if (!Modifier.isStatic(field.modifiers) && !field.isSynthetic) result.add(field)
            }
            current = current.superclass
        }
        return result
    }

    private fun write(out: StringBuilder, value: Any?) {
        when (value) {
            null, is Function<*> -> out.append("null")
            is String -> writeString(out, value)
            is Boolean -> out.append(value)
            is Number -> {
                val d = value.toDouble()
                if (d.isNaN() || d.isInfinite()) out.append("null") else out.append(value.toString(10))
            }
            is UTSJSONObject -> {
                val entries = LinkedHashMap<String, Any?>()
                for (field in fieldsOf(value.javaClass)) {
                    field.isAccessible = true
                    entries[field.name] = field.get(value)
                }
                entries.putAll(value.toMap())
                writeObject(out, entries)
            }
            is UTSObject -> {
                val entries = LinkedHashMap<String, Any?>()
                for (field in fieldsOf(value.javaClass)) {
                    field.isAccessible = true
                    entries[field.name] = field.get(value)
                }
                writeObject(out, entries)
            }
            is Map<*, *> -> writeObject(out, value.entries.associate { it.key.toString() to it.value })
            is Iterable<*> -> writeArray(out, value)
            is Array<*> -> writeArray(out, value.asList())
            is org.json.JSONObject, is org.json.JSONArray -> out.append(value.toString())
            else -> writeString(out, value.toString())
        }
    }

    private fun writeObject(out: StringBuilder, entries: Map<String, Any?>) {
        out.append('{')
        var first = true
        for ((key, item) in entries) {
            if (item is Function<*>) continue
            if (!first) out.append(',')
            first = false
            writeString(out, key)
            out.append(':')
            write(out, item)
        }
        out.append('}')
    }

    private fun writeArray(out: StringBuilder, items: Iterable<*>) {
        out.append('[')
        var first = true
        for (item in items) {
            if (!first) out.append(',')
            first = false
            write(out, item)
        }
        out.append(']')
    }

    private fun writeString(out: StringBuilder, text: String) {
        out.append('"')
        for (c in text) {
            when (c) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                '\b' -> out.append("\\b")
                '\u000C' -> out.append("\\f")
                else -> if (c < ' ') out.append(String.format("\\u%04x", c.code)) else out.append(c)
            }
        }
        out.append('"')
    }
}
