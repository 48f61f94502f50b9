/*
 * Turns JSON payloads tagged by a `_t` string into StructuredContent values, and builds the reply
 * payload that the parser reads back. parseStructuredContent screens the text, parses it with
 * Gson's JsonParser, dispatches on `_t` and copies only the fields each type uses into named
 * arguments, leaving the rest null. buildReplyPayload writes `_t` "r" with a nested rt object
 * whose id, t and s keys are exactly what the "r" branch reads into rtId, rtT and rtS. The
 * injected Gson is the only state, and it is used only for serialization.
 */
package io.sybera.qwing.data.repository

import com.google.gson.Gson
import com.google.gson.JsonParser
import javax.inject.Inject
import javax.inject.Singleton

/**
 * A single instance is shared; it holds nothing beyond the injected Gson, so both methods work
 * purely from their arguments.
 */
@Singleton
class MessengerRepository @Inject constructor(
    private val gson: Gson,
) {

    /**
     * Parses a JSON payload keyed by `_t` into [StructuredContent].
     * Unknown types yield a `noop` entry; non-JSON or malformed input yields null.
     */
    private fun parseStructuredContent(plaintext: String): StructuredContent? {
        // Cheap screen before parsing: leading whitespace is allowed, so " {..." passes, while
        // "hello" or "[1]" returns null without touching the parser.
        if (!plaintext.trimStart().startsWith("{")) return null
        return try {
            val json = JsonParser.parseString(plaintext).asJsonObject
            // The return inside try leaves the whole function, so an object with no `_t` gives
            // null rather than a noop entry; a `_t` holding JSON null makes asString throw, which
            // the catch also turns into null.
            val type = json.get("_t")?.asString ?: return null
            // Absent vo means false; only the r, t, f and v branches pass it on, and gm overrides
            // it.
            val vo = json.get("vo")?.asBoolean ?: false
            when (type) {
                "e" -> {
                    StructuredContent(
                        type = type, text = json.get("text")?.asString,
                        mid = json.get("mid")?.asString, e = null, s = null, from = null,
                        rtId = null, rtT = null, rtS = null,
                        gid = json.get("gid")?.asString
                    )
                }
                "r" -> {
                    // The rt object is looked up three times; if rt is missing each rt field is
                    // null, but if rt is present and not an object the cast fails and the whole
                    // parse yields null.
                    StructuredContent(
                        type = type, text = json.get("text")?.asString,
                        mid = null, e = null, s = null, from = null,
                        rtId = json.getAsJsonObject("rt")?.get("id")?.asString,
                        rtT = json.getAsJsonObject("rt")?.get("t")?.asString,
                        rtS = json.getAsJsonObject("rt")?.get("s")?.asString,
                        vo = vo
                    )
                }
                "pkreq" -> {
                    // Positional form: everything after the type is null, so only the tag itself
                    // carries meaning.
                    StructuredContent(type, null, null, null, null, null, null, null, null)
                }
                "dt", "pk" -> {
                    // The whole parsed object is kept as wallet, so callers read whatever fields
                    // these types carry without this method naming them.
                    StructuredContent(type, null, null, null, null, null, null, null, null,
                        wallet = json)
                }
                "t" -> {
                    StructuredContent(
                        type = type, text = json.get("text")?.asString,
                        mid = null, e = null, s = null, from = null,
                        rtId = null, rtT = null, rtS = null,
                        vo = vo
                    )
                }
                "f", "v" -> {
                    // f and v share one field set; fs is read as a Long, so a non-numeric size
                    // throws and the whole payload becomes null.
                    StructuredContent(
                        type = type, text = json.get("text")?.asString,
                        mid = null, e = null, s = null, from = json.get("from")?.asString,
                        rtId = null, rtT = null, rtS = null,
                        fid = json.get("fid")?.asString, fn = json.get("fn")?.asString,
                        fs = json.get("fs")?.asLong, fm = json.get("fm")?.asString,
                        fk = json.get("fk")?.asString, th = json.get("th")?.asString,
                        vo = vo
                    )
                }
                "wallet" -> {
                    // Same shape as dt and pk: the raw object is passed through as wallet.
                    StructuredContent(type, null, null, null, null, null, null, null, null,
                        wallet = json)
                }
                "d" -> {
                    StructuredContent(
                        type = type, text = null,
                        mid = json.get("mid")?.asString, e = null, s = null, from = null,
                        rtId = null, rtT = null, rtS = null,
                        gid = json.get("gid")?.asString
                    )
                }
                "dr" -> {
                    // dr is the only branch that fills s from the top level; the others that use a
                    // sender read it from rt.
                    StructuredContent(
                        type = type, text = null,
                        mid = json.get("mid")?.asString, e = null,
                        s = json.get("s")?.asString, from = null,
                        rtId = null, rtT = null, rtS = null
                    )
                }
                "fw" -> {
                    // fw keeps text and from but drops any vo flag the payload may carry.
                    StructuredContent(
                        type = type, text = json.get("text")?.asString,
                        mid = null, e = null, s = null, from = json.get("from")?.asString,
                        rtId = null, rtT = null, rtS = null
                    )
                }
                "gm" -> {
                    // gm reads reply data the same way as r, but vo is forced to false whatever
                    // the payload says.
                    StructuredContent(
                        type = type, text = json.get("text")?.asString,
                        mid = null, e = null, s = null, from = null,
                        rtId = json.getAsJsonObject("rt")?.get("id")?.asString,
                        rtT = json.getAsJsonObject("rt")?.get("t")?.asString,
                        rtS = json.getAsJsonObject("rt")?.get("s")?.asString,
                        gid = json.get("gid")?.asString,
                        gmid = json.get("gmid")?.asString,
                        vo = false
                    )
                }
                "mk" -> {
                    StructuredContent(
                        type = type, text = null, mid = null, e = null, s = null, from = null,
                        rtId = null, rtT = null, rtS = null,
                        key = json.get("key")?.asString
                    )
                }
                "rc" -> {
                    // rc is the only branch that fills e.
                    StructuredContent(
                        type = type, text = null,
                        mid = json.get("mid")?.asString,
                        e = json.get("e")?.asString,
                        s = null, from = null,
                        rtId = null, rtT = null, rtS = null,
                        gid = json.get("gid")?.asString
                    )
                }
                "gadd" -> { // same fields as gnew
                    // Members skip JSON nulls, so ["a", null, "b"] becomes ["a", "b"]; ja is
                    // checked for JSON null before conversion, so an explicit null gives gja null
                    // instead of failing.
                    StructuredContent(
                        type = type, text = null, mid = null, e = null, s = null, from = null,
                        rtId = null, rtT = null, rtS = null,
                        gid = json.get("gid")?.asString,
                        gname = json.get("name")?.asString,
                        gmembers = json.getAsJsonArray("members")?.mapNotNull { it?.takeIf { e -> !e.isJsonNull }?.asString },
                        gcreatedBy = json.get("createdBy")?.asString,
                        gcreatedAt = json.get("createdAt")?.asLong,
                        gja = json.get("ja")?.takeIf { !it.isJsonNull }?.asBoolean
                    )
                }
                "gnew" -> {
                    // Extraction is identical to gadd; a field added to one branch has to be added
                    // to the other to keep them consistent.
                    StructuredContent(
                        type = type, text = null, mid = null, e = null, s = null, from = null,
                        rtId = null, rtT = null, rtS = null,
                        gid = json.get("gid")?.asString,
                        gname = json.get("name")?.asString,
                        gmembers = json.getAsJsonArray("members")?.mapNotNull { it?.takeIf { e -> !e.isJsonNull }?.asString },
                        gcreatedBy = json.get("createdBy")?.asString,
                        gcreatedAt = json.get("createdAt")?.asLong,
                        gja = json.get("ja")?.takeIf { !it.isJsonNull }?.asBoolean
                    )
                }
                "grem" -> {
                    StructuredContent(
                        type = type, text = null, mid = null, e = null, s = null, from = null,
                        rtId = null, rtT = null, rtS = null,
                        gid = json.get("gid")?.asString,
                        member = json.get("member")?.asString
                    )
                }
                "gjoin" -> {
                    // ts tolerates an explicit JSON null the same way ja does.
                    StructuredContent(
                        type = type, text = null, mid = null, e = null, s = null, from = null,
                        rtId = null, rtT = null, rtS = null,
                        gid = json.get("gid")?.asString,
                        ts = json.get("ts")?.takeIf { !it.isJsonNull }?.asLong
                    )
                }
                "gavatar" -> {
                    StructuredContent(
                        type = type, text = null, mid = null, e = null, s = null, from = null,
                        rtId = null, rtT = null, rtS = null,
                        gid = json.get("gid")?.asString,
                        gem = json.get("gem")?.asString,
                        gcol = json.get("gcol")?.asString,
                        gph = json.get("gph")?.asString
                    )
                }
                "gleave" -> {
                    StructuredContent(
                        type = type, text = null, mid = null, e = null, s = null, from = null,
                        rtId = null, rtT = null, rtS = null,
                        gid = json.get("gid")?.asString
                    )
                }
                "grename" -> {
                    // The group's new name is read from "name", the same key gadd and gnew use for
                    // gname.
                    StructuredContent(
                        type = type, text = null, mid = null, e = null, s = null, from = null,
                        rtId = null, rtT = null, rtS = null,
                        gid = json.get("gid")?.asString,
                        gname = json.get("name")?.asString
                    )
                }
                else -> StructuredContent(
                    type = "noop", text = null, mid = null, e = null, s = null, from = null,
                    rtId = null, rtT = null, rtS = null
                )
            }
        } catch (_: Exception) {
            // Any failure in parsing or in type conversion, such as a string where a number is
            // expected, gives null, the same result as input that is not JSON.
            null
        }
    }

    /**
     * Builds a structured reply payload.
     */
    private fun buildReplyPayload(
        text: String,
        replyToId: String?,
        replyToText: String?,
        replyToSender: String?,
        viewOnce: Boolean = false
    ): String {
        // Missing reply text or sender become empty strings, so the parser later sees "" rather
        // than null; replyToId is written as given. For example, text "hi", id "m1", no reply text
        // and sender "bob" gives rt with id "m1", t "" and s "bob".
        return gson.toJson(
            mutableMapOf<String, Any?>(
                "_t" to "r",
                "text" to text,
                "rt" to mapOf(
                    "id" to replyToId,
                    "t" to (replyToText ?: ""),
                    "s" to (replyToSender ?: "")
                )
            ).also {
                // vo is written only when true; an absent key reads back as false in
                // parseStructuredContent, so both cases parse the same way.
                if (viewOnce) it["vo"] = true
            }
        )
    }
}
