package io.sybera.qwing.crypto

import com.google.gson.JsonElement
import com.google.gson.JsonObject

// ---------------------------------------------------------------------------
// Helpers — accept both camelCase and snake_case field names in JSON
// responses, returning the first key with a non-null value.
// ---------------------------------------------------------------------------

internal fun JsonObject.getStringCompat(vararg keys: String): String? {
    // Keys are tried in argument order. The first present, non-null value wins, so camelCase takes
    // precedence when both spellings appear.
    for (key in keys) {
        val element = get(key) ?: continue
        if (element.isJsonNull) continue
        return element.asString
    }
    return null
}

internal fun JsonObject.getBooleanCompat(vararg keys: String): Boolean? {
    for (key in keys) {
        val element = get(key) ?: continue
        if (element.isJsonNull) continue
        // A present but non-primitive value makes asBoolean throw rather than falling through to
        // the next key.
        return element.asBoolean
    }
    return null
}
