// Stand-in for the app's messaging server: the REST API under /api/v1/ and the signalling WebSocket, in memory on 127.0.0.1.
package io.sybera.qwing.stubs.server

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.javalin.Javalin
import io.javalin.http.BadRequestResponse
import io.javalin.http.ConflictResponse
import io.javalin.http.ContentTooLargeResponse
import io.javalin.http.Context
import io.javalin.http.ForbiddenResponse
import io.javalin.http.Handler
import io.javalin.http.NotFoundResponse
import io.javalin.http.UnauthorizedResponse
import io.javalin.websocket.WsContext
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.HexFormat
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.pqc.crypto.mldsa.MLDSAParameters
import org.bouncycastle.pqc.crypto.mldsa.MLDSAPublicKeyParameters
import org.bouncycastle.pqc.crypto.mldsa.MLDSASigner

/** The document served at [UPDATE_MANIFEST_PATH], the path of BuildConfig.UPDATE_MANIFEST_URL. */
data class UpdateManifest(val versionCode: Int, val versionName: String, val url: String, val notes: String? = null)

const val UPDATE_MANIFEST_PATH = "/app-staging.version.json"

/** Runs alone: `main [port [update-manifest.json]]`; port 0 (the default) takes any free port. */
fun main(args: Array<String>) {
    val server = QwingServerStub.start(args.getOrNull(0)?.toInt() ?: 0)
    args.getOrNull(1)?.let { server.updateManifest = Gson().fromJson(File(it).readText(), UpdateManifest::class.java) }
    println("Qwing server stand-in listening on http://127.0.0.1:${server.port}/api/v1/")
}

class QwingServerStub private constructor(
    private val accessTokenTtl: Duration,
    private val turnUrls: List<String>,
) {
    companion object {
        private const val API = "/api/v1/"
        private const val MAX_UPLOAD_BYTES = 25L * 1024 * 1024
        private const val MAX_AVATAR_BYTES = 2L * 1024 * 1024
        private val REFRESH_TTL: Duration = Duration.ofDays(30)
        private val CHALLENGE_TTL: Duration = Duration.ofMinutes(5)
        private val CALL_OFFER_TTL: Duration = Duration.ofSeconds(60)
        private val TURN_TTL: Duration = Duration.ofDays(1)
        private val IDENTITY_KEY = Regex("^[0-9a-f]{5184}$")
        private val SHA256_HEX = Regex("^[0-9a-f]{64}$")
        private val USERNAME = Regex("^[a-zA-Z0-9][a-zA-Z0-9_.]{1,28}[a-zA-Z0-9]$")
        private val RELAYED = setOf("typing", "screenshot_protect", "ice_candidate", "offer", "answer",
            "call_offer", "call_answer", "call_decline", "call_end")

        /** Starts on 127.0.0.1 at [port] (0 = any free port, then read [port]). */
        fun start(port: Int = 0, accessTokenTtl: Duration = Duration.ofMinutes(15), turnUrls: List<String> = emptyList()) =
            QwingServerStub(accessTokenTtl, turnUrls).also { it.app.start("127.0.0.1", port) }
    }

    private class User(val id: String, val publicKey: String, val publicKeyHash: String) {
        var username: String? = null
        var encryptedProfile: String? = null
        var profileVersion = 0
        var regLockPin: String? = null
        var avatar: ByteArray? = null
        var hidePresence = false
        var signedPrekey: Map<String, Any>? = null
        val oneTimePrekeys = ArrayDeque<Map<String, Any>>()
        val contacts = LinkedHashMap<String, Pair<String, String>>() // contactId -> (relation id, addedAt)
        val blocked = LinkedHashSet<String>()
        val pushTokens = LinkedHashMap<String, String>()
    }
    private class Token(val userId: String, val expiresAt: Instant)
    private class Challenge(val publicKey: String, val bytes: ByteArray, val expiresAt: Instant)
    private class Pending(val id: String, val from: String, val to: String, val ciphertext: String, val hs: String?,
                          val selfDestructSecs: Int?, val createdAt: Instant, val clientId: String?)
    private class DeliveryToken(val id: String, val ownerId: String)
    private class VaultFile(val id: String, val ownerId: String, val ciphertextHash: String, val sizeBytes: Long,
                            val encryptedMetadata: String?, val isShared: Boolean, val recipientId: String?) {
        var data: ByteArray? = null
        var storageKey: String? = null
        var createdAt: String? = null
    }
    private class CallOffer(val callerId: String, val calleeId: String, val offer: String, val at: Instant)
    private class Conn(val ws: WsContext) {
        var userId: String? = null
        fun send(obj: JsonObject) = synchronized(this) { runCatching { ws.send(obj.toString()) } }
    }

    private val gson = Gson()
    private val random = SecureRandom()
    private val hex = HexFormat.of()
    private val lock = Any()
    private val turnSecret = bytes(32)
    private val users = LinkedHashMap<String, User>()
    private val challenges = HashMap<String, Challenge>()
    private val accessTokens = HashMap<String, Token>()
    private val refreshTokens = HashMap<String, Token>()
    private val pending = ArrayList<Pending>()
    private val deliveryTokens = HashMap<String, DeliveryToken>() // token -> owner
    private val vault = LinkedHashMap<String, VaultFile>()
    private val callOffers = ArrayList<CallOffer>()
    private val conns = LinkedHashMap<String, Conn>()
    private val reports = ArrayList<Map<String, String?>>()

    /** Served at [UPDATE_MANIFEST_PATH]; 404 while null. */
    @Volatile var updateManifest: UpdateManifest? = null

    private val app: Javalin = Javalin.create { cfg ->
        cfg.showJavalinBanner = false
        cfg.http.maxRequestSize = MAX_UPLOAD_BYTES
        cfg.jetty.modifyWebSocketServletFactory { it.idleTimeout = Duration.ofMinutes(2) }
    }

    val port: Int get() = app.port()

    fun stop() {
        app.stop()
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun bytes(n: Int) = ByteArray(n).also { random.nextBytes(it) }
    private fun newToken() = hex.formatHex(bytes(32))
    private fun now() = Instant.now()
    private fun sha256Hex(data: ByteArray) = hex.formatHex(MessageDigest.getInstance("SHA-256").digest(data))

    private fun mldsaVerify(publicKeyHex: String, message: ByteArray, signatureHex: String): Boolean = runCatching {
        val signer = MLDSASigner()
        signer.init(false, MLDSAPublicKeyParameters(MLDSAParameters.ml_dsa_87, hex.parseHex(publicKeyHex)))
        signer.update(message, 0, message.size)
        signer.verifySignature(hex.parseHex(signatureHex))
    }.getOrDefault(false)

    private fun Context.json(): JsonObject =
        runCatching { JsonParser.parseString(body()).asJsonObject }.getOrNull() ?: throw BadRequestResponse("Malformed JSON body")
    private fun JsonObject.opt(name: String): JsonElement? = get(name)?.takeIf { !it.isJsonNull }
    private fun JsonObject.optStr(name: String): String? = opt(name)?.asString
    private fun JsonObject.str(name: String): String = optStr(name) ?: throw BadRequestResponse("Missing $name")
    private fun JsonObject.int(name: String): Int = opt(name)?.asInt ?: throw BadRequestResponse("Missing $name")

    private fun user(id: String) = users[id] ?: throw NotFoundResponse("User not found")
    private fun userByKey(publicKey: String) = users.values.firstOrNull { it.publicKey == publicKey }

    private fun caller(ctx: Context): User {
        val token = ctx.header("Authorization")?.removePrefix("Bearer ")
        val t = token?.let { accessTokens[it] }?.takeIf { it.expiresAt.isAfter(now()) }
        return t?.let { users[it.userId] } ?: throw UnauthorizedResponse("Invalid or expired access token")
    }

    /** A handler run under the lock; its result is the body: Unit empty, ByteArray raw, anything else JSON. */
    private fun handler(authed: Boolean, block: (Context, User?) -> Any) = Handler { ctx ->
        when (val out = synchronized(lock) { block(ctx, if (authed) caller(ctx) else null) }) {
            Unit -> {}
            is ByteArray -> ctx.contentType("application/octet-stream").result(out)
            else -> ctx.contentType("application/json").result(gson.toJson(out))
        }
    }
    private fun route(block: (Context, User) -> Any) = handler(true) { ctx, me -> block(ctx, me!!) }
    private fun action(block: (Context, User) -> Unit) = handler(true) { ctx, me -> block(ctx, me!!) }
    private fun open(block: (Context) -> Any) = handler(false) { ctx, _ -> block(ctx) }

    private fun User.dto() = mapOf("id" to id, "publicKey" to publicKey, "publicKeyHash" to publicKeyHash,
        "username" to username, "encryptedProfile" to encryptedProfile, "profileVersion" to profileVersion)
    private fun User.lookup() = mapOf("id" to id, "publicKey" to publicKey, "username" to username,
        "encryptedProfile" to encryptedProfile, "profileVersion" to profileVersion)
    private fun Pending.dto() = mapOf("id" to id, "messageCiphertext" to ciphertext, "hs" to hs, "messageType" to "text",
        "selfDestructSecs" to selfDestructSecs, "createdAt" to createdAt.toString(), "clientId" to clientId)

    private fun issueTokens(u: User): Map<String, Any?> {
        val access = newToken()
        val refresh = newToken()
        accessTokens[access] = Token(u.id, now().plus(accessTokenTtl))
        refreshTokens[refresh] = Token(u.id, now().plus(REFRESH_TTL))
        return mapOf("accessToken" to access, "refreshToken" to refresh, "expiresIn" to accessTokenTtl.seconds, "user" to u.dto())
    }

    private fun revokeTokens(userId: String) {
        accessTokens.values.removeIf { it.userId == userId }
        refreshTokens.values.removeIf { it.userId == userId }
    }

    private fun deliver(from: User, to: User, body: JsonObject): Map<String, String> {
        val ciphertext = body.str("messageCiphertext").ifEmpty { throw BadRequestResponse("Empty messageCiphertext") }
        val msg = Pending(UUID.randomUUID().toString(), from.id, to.id, ciphertext, body.optStr("hs"),
            body.opt("selfDestructSecs")?.asInt, now(), body.optStr("clientId"))
        pending += msg
        if (body.opt("silent")?.asBoolean != true) signal(to.id, JsonObject().apply { addProperty("type", "new_message") })
        return mapOf("id" to msg.id, "createdAt" to msg.createdAt.toString())
    }

    private fun vaultFile(id: String, owner: User) =
        vault[id]?.takeIf { it.ownerId == owner.id } ?: throw NotFoundResponse("File not found")

    // ── Signalling ───────────────────────────────────────────────────────────

    private fun connsOf(userId: String) = conns.values.filter { it.userId == userId }
    private fun online(userId: String) = users[userId]?.let { !it.hidePresence && connsOf(userId).isNotEmpty() } == true
    private fun signal(userId: String, msg: JsonObject): Boolean = connsOf(userId).onEach { it.send(msg) }.isNotEmpty()

    /** Users with a contact relation to [u] in either direction. */
    private fun peersOf(u: User) = users.values.filter { it.id != u.id && (it.id in u.contacts || u.id in it.contacts) }

    private fun presence(peerId: String, online: Boolean) = JsonObject().apply {
        addProperty("type", "peer-online"); addProperty("peerId", peerId); addProperty("online", online)
    }

    private fun announce(u: User, online: Boolean) {
        if (!u.hidePresence) peersOf(u).forEach { signal(it.id, presence(u.id, online)) }
    }

    private fun onSignal(conn: Conn, text: String) {
        val msg = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
        val type = msg.optStr("type") ?: return
        if (type == "auth") {
            val t = msg.optStr("token")?.let { accessTokens[it] }?.takeIf { it.expiresAt.isAfter(now()) }
            val u = t?.let { users[it.userId] } ?: return conn.ws.closeSession(4401, "Unauthorized")
            val first = connsOf(u.id).isEmpty()
            conn.userId = u.id
            u.hidePresence = msg.opt("hidePresence")?.asBoolean ?: false
            if (first) announce(u, true)
            peersOf(u).filter { online(it.id) }.forEach { conn.send(presence(it.id, true)) }
            callOffers.removeIf { it.at.plus(CALL_OFFER_TTL).isBefore(now()) }
            callOffers.filter { it.calleeId == u.id }.forEach {
                conn.send(JsonObject().apply { addProperty("type", "call_offer_available"); addProperty("callerId", it.callerId) })
            }
            return
        }
        val me = conn.userId?.let { users[it] } ?: return
        when (type) {
            "update_presence" -> {
                val hide = msg.opt("hidePresence")?.asBoolean ?: false
                if (hide != me.hidePresence) {
                    if (hide) announce(me, false)
                    me.hidePresence = hide
                    if (!hide) announce(me, true)
                }
            }
            in RELAYED -> {
                val to = msg.optStr("to")?.let { users[it] } ?: return
                val out = msg.deepCopy().apply { remove("to"); addProperty("from", me.id) }
                if (type == "call_end" || type == "call_decline") {
                    callOffers.removeIf { setOf(it.callerId, it.calleeId) == setOf(me.id, to.id) }
                }
                if (!signal(to.id, out) && type == "call_offer") callOffers += CallOffer(me.id, to.id, out.toString(), now())
            }
        }
    }

    private fun onSignalClosed(conn: Conn) {
        conns.remove(conn.ws.sessionId())
        val u = conn.userId?.let { users[it] } ?: return
        if (connsOf(u.id).isEmpty()) announce(u, false)
    }

    init {
        // ── Auth ─────────────────────────────────────────────────────────────
        app.post("${API}auth/challenge", open { ctx ->
            val publicKey = ctx.json().str("publicKey")
            if (!IDENTITY_KEY.matches(publicKey)) throw BadRequestResponse("publicKey must be an ML-DSA-87 public key in lowercase hex")
            val id = UUID.randomUUID().toString()
            val c = Challenge(publicKey, bytes(32), now().plus(CHALLENGE_TTL))
            challenges.values.removeIf { it.expiresAt.isBefore(now()) }
            challenges[id] = c
            mapOf("challengeId" to id, "challenge" to hex.formatHex(c.bytes), "nonce" to hex.formatHex(bytes(16)),
                "expiresAt" to c.expiresAt.toString())
        })
        app.post("${API}auth/verify", open { ctx ->
            val body = ctx.json()
            val publicKey = body.str("publicKey")
            val c = challenges.remove(body.str("challengeId"))
            if (c == null || c.publicKey != publicKey || c.expiresAt.isBefore(now())) throw UnauthorizedResponse("Unknown or expired challenge")
            if (!mldsaVerify(publicKey, c.bytes, body.str("signature"))) throw UnauthorizedResponse("Invalid signature")
            val u = userByKey(publicKey) ?: User(UUID.randomUUID().toString(), publicKey,
                sha256Hex(publicKey.toByteArray(Charsets.UTF_8))).also { users[it.id] = it }
            u.regLockPin?.let { lockPin ->
                val pin = body.optStr("regLockPin") ?: throw ForbiddenResponse("Registration lock enabled")
                if (!MessageDigest.isEqual(pin.toByteArray(), lockPin.toByteArray())) throw ForbiddenResponse("Invalid registration lock PIN")
            }
            issueTokens(u)
        })
        app.post("${API}auth/refresh", open { ctx ->
            val t = refreshTokens.remove(ctx.json().str("refreshToken"))?.takeIf { it.expiresAt.isAfter(now()) }
            issueTokens(t?.let { users[it.userId] } ?: throw UnauthorizedResponse("Invalid or expired refresh token"))
        })
        app.post("${API}auth/logout", action { _, me -> revokeTokens(me.id) })
        app.get("${API}auth/me", route { _, me -> me.dto() })
        app.get("${API}auth/username/check/{username}", route { ctx, me ->
            val name = ctx.pathParam("username")
            mapOf("available" to (USERNAME.matches(name) &&
                users.values.none { it.id != me.id && it.username.equals(name, ignoreCase = true) }))
        })
        app.put("${API}auth/username", route { ctx, me ->
            val name = ctx.json().optStr("username")
            if (name != null) {
                if (!USERNAME.matches(name)) throw BadRequestResponse("Invalid username")
                if (users.values.any { it.id != me.id && it.username.equals(name, ignoreCase = true) }) throw ConflictResponse("Username taken")
            }
            me.username = name
            me.dto()
        })
        app.put("${API}auth/profile", route { ctx, me ->
            val body = ctx.json()
            val version = body.int("profileVersion")
            if (version <= me.profileVersion) throw ConflictResponse("profileVersion must be above ${me.profileVersion}")
            me.encryptedProfile = body.str("encryptedProfile")
            me.profileVersion = version
            me.dto()
        })
        app.post("${API}auth/avatar/upload", route { ctx, me ->
            val part = ctx.uploadedFile("avatar") ?: throw BadRequestResponse("Missing avatar part")
            if (part.size() > MAX_AVATAR_BYTES) throw ContentTooLargeResponse("Avatar too large")
            me.avatar = part.content().use { it.readBytes() }
            mapOf("avatarUrl" to "${API}auth/avatar/${me.id}/photo")
        })
        app.get("${API}auth/avatar/{userId}/photo", open { ctx ->
            user(ctx.pathParam("userId")).avatar ?: throw NotFoundResponse("No avatar photo")
        })
        app.delete("${API}auth/avatar/photo", action { _, me -> me.avatar = null })
        app.post("${API}auth/registration-lock", action { ctx, me -> me.regLockPin = ctx.json().str("pin") })
        app.post("${API}auth/registration-lock/remove", action { ctx, me ->
            val lockPin = me.regLockPin
            if (lockPin != null && !MessageDigest.isEqual(ctx.json().str("pin").toByteArray(), lockPin.toByteArray())) {
                throw ForbiddenResponse("Invalid registration lock PIN")
            }
            me.regLockPin = null
        })
        app.delete("${API}auth/account", action { _, me ->
            announce(me, false)
            users.remove(me.id)
            revokeTokens(me.id)
            users.values.forEach { it.contacts.remove(me.id); it.blocked.remove(me.id) }
            pending.removeIf { it.from == me.id || it.to == me.id }
            deliveryTokens.values.removeIf { it.ownerId == me.id }
            vault.values.removeIf { it.ownerId == me.id }
            callOffers.removeIf { it.callerId == me.id || it.calleeId == me.id }
            connsOf(me.id).forEach { it.userId = null; it.ws.closeSession(4401, "Account deleted") }
        })

        // ── Contacts, lookups, blocking, reports ─────────────────────────────
        app.get("${API}contacts", route { _, me ->
            mapOf("contacts" to me.contacts.mapNotNull { (contactId, rel) ->
                users[contactId]?.let { c ->
                    mapOf("id" to rel.first, "contactId" to c.id, "contactPublicKey" to c.publicKey, "addedAt" to rel.second,
                        "username" to c.username, "encryptedProfile" to c.encryptedProfile, "profileVersion" to c.profileVersion)
                }
            })
        })
        app.post("${API}contacts", route { ctx, me ->
            val c = userByKey(ctx.json().str("contactPublicKey")) ?: throw NotFoundResponse("User not found")
            if (c.id == me.id) throw BadRequestResponse("Cannot add yourself")
            val rel = me.contacts.getOrPut(c.id) { UUID.randomUUID().toString() to now().toString() }
            mapOf("id" to rel.first, "contactId" to c.id)
        })
        app.delete("${API}contacts/{contactId}", action { ctx, me ->
            me.contacts.remove(ctx.pathParam("contactId")) ?: throw NotFoundResponse("Contact not found")
        })
        app.get("${API}contacts/lookup/{hash}", route { ctx, _ ->
            val hash = ctx.pathParam("hash").lowercase()
            (users.values.firstOrNull { it.publicKeyHash == hash } ?: throw NotFoundResponse("User not found")).lookup()
        })
        app.get("${API}contacts/lookup/username/{username}", route { ctx, _ ->
            val name = ctx.pathParam("username")
            (users.values.firstOrNull { it.username.equals(name, ignoreCase = true) } ?: throw NotFoundResponse("User not found")).lookup()
        })
        app.get("${API}contacts/online/{contactId}", route { ctx, _ ->
            mapOf("online" to online(user(ctx.pathParam("contactId")).id))
        })
        app.put("${API}contacts/block/{contactId}", action { ctx, me -> me.blocked += user(ctx.pathParam("contactId")).id })
        app.delete("${API}contacts/block/{contactId}", action { ctx, me -> me.blocked -= ctx.pathParam("contactId") })
        app.get("${API}contacts/blocked/{contactId}", route { ctx, me -> mapOf("blocked" to (ctx.pathParam("contactId") in me.blocked)) })
        app.get("${API}contacts/blocked", route { _, me -> mapOf("blocked" to me.blocked.toList()) })
        app.post("${API}contacts/report/{contactId}", action { ctx, me ->
            val target = user(ctx.pathParam("contactId"))
            val body = ctx.json()
            reports += mapOf("reporterId" to me.id, "contactId" to target.id, "reason" to body.str("reason"),
                "details" to body.optStr("details"), "messageRef" to body.optStr("messageRef"), "at" to now().toString())
        })

        // ── Messages and delivery tokens ─────────────────────────────────────
        app.post("${API}messages/send-sealed", route { ctx, me ->
            val body = ctx.json()
            deliver(me, user(body.str("recipientId")), body)
        })
        app.post("${API}messages/send-sealed-v2", route { ctx, me ->
            val owner = ctx.header("X-Delivery-Token")?.let { deliveryTokens[it] }?.let { users[it.ownerId] }
                ?: throw UnauthorizedResponse("Invalid or revoked delivery token")
            deliver(me, owner, ctx.json())
        })
        app.post("${API}messages/send", action { ctx, me -> // bootstrap probe: tells its recipients of the sender
            ctx.formParams("recipientIds").map { user(it) }.forEach {
                signal(it.id, JsonObject().apply { addProperty("type", "new_message"); addProperty("senderId", me.id) })
            }
        })
        app.get("${API}messages/pending", route { _, me ->
            mapOf("messages" to pending.filter { it.to == me.id }.map { it.dto() })
        })
        app.post("${API}messages/ack", action { ctx, me ->
            val ids = ctx.json().opt("messageIds")?.asJsonArray?.map { it.asString }?.toSet() ?: throw BadRequestResponse("Missing messageIds")
            pending.removeIf { it.to == me.id && it.id in ids }
        })
        app.get("${API}messages/history/{contactId}", route { ctx, me ->
            val other = ctx.pathParam("contactId")
            val before = ctx.queryParam("before")?.let { runCatching { Instant.parse(it) }.getOrNull() ?: throw BadRequestResponse("Bad before") }
            val limit = ctx.queryParam("limit")?.toIntOrNull()?.coerceIn(1, 500) ?: 50
            mapOf("messages" to pending.filter {
                ((it.from == me.id && it.to == other) || (it.from == other && it.to == me.id)) && (before == null || it.createdAt < before)
            }.takeLast(limit).map { it.dto() })
        })
        app.delete("${API}messages/{messageId}", action { ctx, me ->
            val id = ctx.pathParam("messageId")
            if (!pending.removeIf { it.id == id && (it.from == me.id || it.to == me.id) }) throw NotFoundResponse("Message not found")
        })
        app.post("${API}delivery-tokens/generate", route { ctx, me ->
            val count = ctx.json().opt("count")?.asInt ?: 5
            if (count !in 1..100) throw BadRequestResponse("count must be 1..100")
            mapOf("tokens" to List(count) {
                val dt = DeliveryToken(UUID.randomUUID().toString(), me.id)
                val token = newToken()
                deliveryTokens[token] = dt
                mapOf("id" to dt.id, "token" to token)
            })
        })
        app.delete("${API}delivery-tokens/{tokenId}", action { ctx, me ->
            val id = ctx.pathParam("tokenId")
            if (!deliveryTokens.values.removeIf { it.id == id && it.ownerId == me.id }) throw NotFoundResponse("Token not found")
        })

        // ── Prekeys ──────────────────────────────────────────────────────────
        app.post("${API}keys/prekeys", action { ctx, me ->
            val body = ctx.json()
            val spk = body.opt("signedPrekey")?.asJsonObject ?: throw BadRequestResponse("Missing signedPrekey")
            val spkKey = spk.str("kyberPublicKey")
            if (!mldsaVerify(me.publicKey, runCatching { hex.parseHex(spkKey) }.getOrNull() ?: throw BadRequestResponse("kyberPublicKey must be hex"),
                    spk.str("dilithiumSignature"))) {
                throw BadRequestResponse("Invalid signedPrekey signature")
            }
            val otpks = (body.opt("oneTimePrekeys")?.asJsonArray ?: throw BadRequestResponse("Missing oneTimePrekeys")).map {
                val o = it.asJsonObject
                mapOf("prekeyId" to o.int("prekeyId"), "kyberPublicKey" to o.str("kyberPublicKey"))
            }
            me.signedPrekey = mapOf("prekeyId" to spk.int("prekeyId"), "kyberPublicKey" to spkKey,
                "dilithiumSignature" to spk.str("dilithiumSignature"))
            val known = me.oneTimePrekeys.map { it["prekeyId"] }.toSet()
            me.oneTimePrekeys += otpks.filter { it["prekeyId"] !in known }
        })
        app.get("${API}keys/prekey-count", route { _, me -> mapOf("count" to me.oneTimePrekeys.size) })
        app.get("${API}keys/bundle/{userId}", route { ctx, _ ->
            val u = user(ctx.pathParam("userId"))
            val spk = u.signedPrekey ?: throw NotFoundResponse("No prekeys uploaded")
            mapOf("identityKey" to u.publicKey, "username" to u.username, "encryptedProfile" to u.encryptedProfile,
                "profileVersion" to u.profileVersion, "signedPrekey" to spk, "oneTimePrekey" to u.oneTimePrekeys.removeFirstOrNull())
        })

        // ── Push, TURN, call offers ──────────────────────────────────────────
        app.post("${API}push/register", action { ctx, me ->
            val body = ctx.json()
            me.pushTokens[body.str("token")] = body.optStr("platform") ?: "android"
        })
        app.post("${API}push/unregister", action { ctx, me -> me.pushTokens.remove(ctx.json().str("token")) })
        app.get("${API}p2p/turn-credentials", route { _, me ->
            val username = "${now().plus(TURN_TTL).epochSecond}:${me.id}"
            val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(turnSecret, "HmacSHA1")) }
            mapOf("urls" to turnUrls, "username" to username,
                "credential" to Base64.getEncoder().encodeToString(mac.doFinal(username.toByteArray())), "ttl" to TURN_TTL.seconds)
        })
        app.get("${API}p2p/call-offers", route { _, me ->
            callOffers.removeIf { it.at.plus(CALL_OFFER_TTL).isBefore(now()) }
            val mine = callOffers.filter { it.calleeId == me.id }
            callOffers -= mine.toSet()
            mapOf("offers" to mine.map { mapOf("callerId" to it.callerId, "offer" to it.offer) })
        })
        app.post("${API}push/decline-call", action { ctx, me ->
            val caller = user(ctx.json().str("caller_id"))
            callOffers.removeIf { it.callerId == caller.id && it.calleeId == me.id }
            signal(caller.id, JsonObject().apply { addProperty("type", "call_decline"); addProperty("from", me.id) })
        })

        // ── Vault and shared files ───────────────────────────────────────────
        app.post("${API}vault/upload/init", route { ctx, me ->
            val body = ctx.json()
            val hash = body.str("fileHash")
            val size = body.opt("sizeBytes")?.asLong ?: throw BadRequestResponse("Missing sizeBytes")
            if (!SHA256_HEX.matches(hash)) throw BadRequestResponse("fileHash must be lowercase SHA-256 hex")
            if (size !in 1..MAX_UPLOAD_BYTES) throw ContentTooLargeResponse("sizeBytes must be 1..$MAX_UPLOAD_BYTES")
            val recipientId = body.optStr("recipientId")?.also { user(it) }
            val f = VaultFile(UUID.randomUUID().toString(), me.id, hash, size, body.optStr("encryptedMetadata"),
                body.opt("isShared")?.asBoolean ?: false, recipientId)
            vault[f.id] = f
            mapOf("uploadId" to f.id, "uploadUrl" to "${ctx.scheme()}://${ctx.host()}${API}vault/upload/${f.id}")
        })
        app.put("${API}vault/upload/{uploadId}", action { ctx, me ->
            val f = vaultFile(ctx.pathParam("uploadId"), me)
            if (f.createdAt != null) throw ConflictResponse("Upload already completed")
            val data = ctx.bodyAsBytes()
            if (data.size.toLong() != f.sizeBytes) throw BadRequestResponse("Expected ${f.sizeBytes} bytes, got ${data.size}")
            f.data = data
        })
        app.post("${API}vault/upload/complete", action { ctx, me ->
            val body = ctx.json()
            val f = vaultFile(body.str("uploadId"), me)
            val data = f.data ?: throw BadRequestResponse("No data uploaded")
            if (body.str("fileHash") != f.ciphertextHash || sha256Hex(data) != f.ciphertextHash) {
                throw BadRequestResponse("Uploaded data does not match fileHash")
            }
            f.storageKey = f.id
            f.createdAt = now().toString()
        })
        app.get("${API}vault/files", route { _, me ->
            mapOf("files" to vault.values.filter { it.ownerId == me.id && !it.isShared && it.createdAt != null }.map {
                mapOf("id" to it.id, "storageKey" to it.storageKey, "sizeBytes" to it.sizeBytes,
                    "encryptedMetadata" to it.encryptedMetadata, "createdAt" to it.createdAt)
            })
        })
        app.get("${API}vault/download/{fileId}", route { ctx, me ->
            val f = vaultFile(ctx.pathParam("fileId"), me)
            mapOf("downloadUrl" to "${ctx.scheme()}://${ctx.host()}${API}vault/download/${f.id}/data")
        })
        app.get("${API}vault/download/{fileId}/data", route { ctx, me ->
            vaultFile(ctx.pathParam("fileId"), me).takeIf { it.createdAt != null }?.data ?: throw NotFoundResponse("File not found")
        })
        app.delete("${API}vault/{fileId}", action { ctx, me -> vault.remove(vaultFile(ctx.pathParam("fileId"), me).id) })
        app.get("${API}vault/shared/{fileId}/data", route { ctx, me ->
            val f = vault[ctx.pathParam("fileId")]?.takeIf { it.isShared && it.createdAt != null } ?: throw NotFoundResponse("File not found")
            if (f.ownerId != me.id && f.recipientId != null && f.recipientId != me.id) throw ForbiddenResponse("Not shared with you")
            f.data!!
        })

        // ── Update manifest and signalling socket ────────────────────────────
        app.get(UPDATE_MANIFEST_PATH, open { updateManifest ?: throw NotFoundResponse("No update published") })
        app.ws("${API}p2p/signal") { ws ->
            ws.onConnect { ctx -> synchronized(lock) { conns[ctx.sessionId()] = Conn(ctx) } }
            ws.onMessage { ctx -> synchronized(lock) { conns[ctx.sessionId()]?.let { onSignal(it, ctx.message()) } } }
            ws.onClose { ctx -> synchronized(lock) { conns[ctx.sessionId()]?.let { onSignalClosed(it) } } }
        }
    }
}
