/*
 * Answers every HTTP request from in-memory maps while holding the Backend's own lock. dispatch
 * serves stored bytes for GET /media/ paths and turns /ws into a WebSocket upgrade. Any other
 * request has its JSON body parsed and is handed, as method and path segments, to route. route
 * handles the three auth paths without a token, then resolves the caller from the Bearer token and
 * switches on the method and first segment. Any Fail thrown inside dispatch's try becomes a JSON
 * error with its code. Swipes, conversations and stories are lists and maps shared by the
 * handlers. swipe and sendMessage push JSON frames to the other user's sockets, which onOpen and
 * gone add and remove under the same lock. start publishes the base URL in the evvodex.api.base
 * system property.
 */
package id.evvodex.app

import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID

/**
 * Stand-in for the app's backend (ApiClient.BASE), which can't be had here: an in-memory server on a free
 * loopback port, built on okhttp's MockWebServer with a Dispatcher that computes every answer from its state,
 * plus the realtime WebSocket at /ws. Seeded from stubs/seed.json, its stories' images from stubs/media/. Only
 * what the app calls, in the shapes its screens read. Access tokens live for [accessTtlMs].
 */
class Backend(private val accessTtlMs: Long = 15 * 60_000L) : Dispatcher() {
    class User(val id: String, val username: String, var password: String, var displayName: String, var age: Int,
               val gender: String, val lookingFor: String, var city: String, var job: String, var bio: String,
               var interests: List<String>, val verified: Boolean, val persona: Boolean, val banned: Boolean) {
        val photos = mutableListOf<JSONObject>()
        var online = false
        var filters = JSONObject().put("minAge", 18).put("maxAge", 99).put("maxDistance", 0).put("onlineOnly", false)
    }
    class Swipe(val from: String, val to: String, val action: String, val day: LocalDate)
    class Conversation(val id: String, val a: String, val b: String, var matched: Boolean) {
        val messages = mutableListOf<JSONObject>()
        val pinned = mutableSetOf<String>(); val muted = mutableSetOf<String>(); val hidden = mutableSetOf<String>()
        val createdAt: Instant = Instant.now()
        fun other(uid: String) = if (uid == a) b else a
    }
    class Token(val uid: String, val expires: Long)

    val users = linkedMapOf<String, User>()
    private val access = mutableMapOf<String, Token>()
    private val refresh = mutableMapOf<String, String>()
    private val failedLogins = mutableMapOf<String, MutableList<Long>>()
    private val swipes = mutableListOf<Swipe>()
    private val conversations = linkedMapOf<String, Conversation>()
    private val stories = mutableListOf<JSONObject>()
    val storyViews = mutableSetOf<Pair<String, String>>()
    private val media = mutableMapOf<String, ByteArray>()
    val sockets = mutableMapOf<String, MutableList<WebSocket>>()
    private var seq = 0
    private val server = MockWebServer()

    init {
        val seed = JSONObject(File("stubs/seed.json").readText())
        val us = seed.getJSONArray("users")
        for (i in 0 until us.length()) us.getJSONObject(i).run {
            users[getString("id")] = User(getString("id"), getString("username"), getString("password"),
                getString("displayName"), getInt("age"), getString("gender"), getString("lookingFor"), optString("city"),
                optString("job"), optString("bio"), strings(optJSONArray("interests")), optBoolean("verified"),
                optBoolean("persona"), optBoolean("banned"))
            strings(optJSONArray("likes")).forEach { swipes += Swipe(getString("id"), it, "LIKE", today()) }
        }
        val ss = seed.getJSONArray("stories")
        for (i in 0 until ss.length()) stories += ss.getJSONObject(i).also { st ->
            st.getString("mediaUrl").let { media[it] = File("stubs$it").readBytes() }
        }
        server.dispatcher = this
    }

    /** Starts on a free loopback port and points the app at it; returns the base URL. */
    fun start(): String {
        server.start(InetAddress.getLoopbackAddress(), 0)
        val base = server.url("/").toString().trimEnd('/')
        System.setProperty("evvodex.api.base", base)
        return base
    }

    fun stop() {
        synchronized(this) { sockets.values.flatten().forEach { it.close(1001, "shutdown") } }
        server.shutdown()
    }

    private class Fail(val code: Int, val error: String) : Exception(error)

    private fun strings(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getString(it) }
    private fun today() = LocalDate.now(ZoneOffset.UTC)
    private fun nextId(prefix: String) = "$prefix${++seq}"
    private fun ok() = JSONObject().put("ok", true)

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        if (request.method == "GET" && path.startsWith("/media/"))
            return media[path]?.let { MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(it)) }
                ?: json(404, JSONObject().put("error", "not_found"))
        return try {
            if (path == "/ws") return upgrade(caller(request))
            val isJson = request.headers["Content-Type"]?.startsWith("application/json") == true
            val body = if (isJson) request.body.readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) } else JSONObject()
            json(200, route(request, request.method!!, path.trimStart('/').split('/'), body))
        } catch (f: Fail) {
            json(f.code, JSONObject().put("error", f.error))
        }
    }

    private fun json(code: Int, j: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(j.toString())

    private fun route(req: RecordedRequest, method: String, p: List<String>, b: JSONObject): JSONObject {
        when ("$method ${p.joinToString("/")}") {
            "POST auth/register" -> return register(b)
            "POST auth/login" -> return login(b)
            "POST auth/refresh" -> {
                val uid = refresh.remove(b.optString("refreshToken")) ?: throw Fail(401, "invalid_token")
                return session(uid)
            }
        }
        val me = users.getValue(caller(req))
        return when (method to p[0]) {
            "POST" to "auth" -> {
                access.values.removeIf { it.uid == me.id }; refresh.values.removeIf { it == me.id }
                sockets.remove(me.id)?.forEach { it.close(1000, "logout") }
                ok()
            }
            "GET" to "auth" -> profileOf(me).put("id", me.id).put("username", me.username).put("completeness", completeness(me))
            "GET" to "profile" -> if (p.size > 1) otherProfile(p[1]) else profileOf(me)
            "PUT" to "profile" -> {
                me.displayName = b.optString("displayName", me.displayName); me.age = b.optInt("age", me.age)
                me.city = b.optString("city", me.city); me.job = b.optString("job", me.job); me.bio = b.optString("bio", me.bio)
                b.optJSONArray("interests")?.let { me.interests = strings(it) }
                profileOf(me)
            }
            "POST" to "upload" -> upload(req)
            "POST" to "profile" -> JSONObject().put("id", nextId("p")).put("url", b.getString("url")).put("status", "APPROVED").also { me.photos += it }
            "DELETE" to "profile" -> if (me.photos.removeIf { it.getString("id") == p[2] }) ok() else throw Fail(404, "not_found")
            "POST" to "presence" -> { me.online = b.optBoolean("online"); ok() }
            "GET" to "quota" -> JSONObject().put("swipes", swipesLeft(me))
            "GET" to "discover" -> when (p[1]) {
                "deck" -> deck(me, req.requestUrl!!.queryParameter("limit")?.toIntOrNull() ?: 20)
                "likes" -> likes(me)
                else -> matches(me)
            }
            "PUT" to "discover" -> { me.filters = JSONObject(b.toString()); ok() }
            "POST" to "discover" -> if (p[1] == "swipe") swipe(me, b) else rewind(me)
            "GET" to "chat" -> when (p[1]) {
                "conversations" -> conversationsOf(me)
                "search" -> search(me, req.requestUrl!!.queryParameter("q").orEmpty())
                else -> readMessages(me, conversation(me, p[1]))
            }
            "POST" to "chat" -> sendMessage(me, conversation(me, p[1]), b)
            "PATCH" to "chat" -> conversation(me, p[1]).let { c ->
                if (b.has("pinned")) flag(c.pinned, me.id, b.getBoolean("pinned"))
                if (b.has("muted")) flag(c.muted, me.id, b.getBoolean("muted"))
                ok()
            }
            "DELETE" to "chat" -> { conversation(me, p[1]).hidden += me.id; ok() }
            "POST" to "personas" -> JSONObject().put("conversationId", conversationBetween(me.id, user(p[1]).id, false).id)
            "GET" to "stories" -> JSONObject().put("stories", JSONArray(stories.filter { it.getString("userId") != me.id }))
            "POST" to "stories" -> {
                if (stories.none { it.getString("id") == p[1] }) throw Fail(404, "not_found")
                storyViews += p[1] to me.id; ok()
            }
            else -> throw Fail(404, "not_found")
        }
    }

    // --- accounts ---

    private fun register(b: JSONObject): JSONObject {
        val username = b.optString("username").trim()
        if (username.isEmpty() || b.optString("password").isEmpty()) throw Fail(400, "invalid_input")
        if (users.values.any { it.username.equals(username, true) }) throw Fail(409, "username_taken")
        val u = User(nextId("u"), username, b.getString("password"), b.optString("displayName", username), b.optInt("age", 18),
            b.optString("gender", "FEMALE"), b.optString("lookingFor", "ANY"), "", "", "", emptyList(), false, false, false)
        users[u.id] = u
        return session(u.id)
    }

    private fun login(b: JSONObject): JSONObject {
        val username = b.optString("username")
        val now = System.currentTimeMillis()
        val failed = failedLogins.getOrPut(username) { mutableListOf() }.apply { removeIf { it < now - 60_000 } }
        if (failed.size >= 5) throw Fail(429, "too_many_attempts")
        val u = users.values.find { it.username == username && it.password == b.optString("password") }
            ?: run { failed += now; throw Fail(401, "invalid_credentials") }
        if (u.banned) throw Fail(403, "banned")
        failed.clear()
        return session(u.id)
    }

    private fun session(uid: String): JSONObject {
        val at = UUID.randomUUID().toString(); val rt = UUID.randomUUID().toString()
        access[at] = Token(uid, System.currentTimeMillis() + accessTtlMs); refresh[rt] = uid
        return JSONObject().put("accessToken", at).put("refreshToken", rt).put("user", JSONObject().put("id", uid))
    }

    private fun caller(req: RecordedRequest): String {
        val t = access[req.headers["Authorization"]?.removePrefix("Bearer ")]
        if (t == null || t.expires < System.currentTimeMillis() || users[t.uid]?.banned != false) throw Fail(401, "unauthorized")
        return t.uid
    }

    private fun user(id: String) = users[id]?.takeIf { !it.banned } ?: throw Fail(404, "not_found")

    // --- profiles ---

    private fun profileOf(u: User) = JSONObject()
        .put("profile", JSONObject().put("displayName", u.displayName).put("age", u.age).put("city", u.city)
            .put("job", u.job).put("bio", u.bio))
        .put("photos", JSONArray(u.photos)).put("interests", JSONArray(u.interests))

    private fun completeness(u: User): Int {
        val filled = listOf(u.displayName.isNotBlank(), u.age > 0, u.city.isNotBlank(), u.job.isNotBlank(),
            u.bio.isNotBlank(), u.photos.isNotEmpty(), u.interests.isNotEmpty()).count { it }
        return filled * 100 / 7
    }

    private fun otherProfile(id: String): JSONObject {
        val u = user(id)
        return profileOf(u).put("username", u.username).put("isVerified", u.verified)
            .put("items", JSONArray(stories.filter { it.getString("userId") == id }))
    }

    private fun photoUrl(u: User): Any = u.photos.firstOrNull()?.getString("url") ?: JSONObject.NULL

    private fun upload(req: RecordedRequest): JSONObject {
        val boundary = req.headers["Content-Type"]?.substringAfter("boundary=", "")?.takeIf { it.isNotEmpty() }
            ?: throw Fail(400, "not_multipart")
        MultipartReader(req.body, boundary).use { r ->
            while (true) {
                val part = r.nextPart() ?: break
                if (part.headers["Content-Disposition"]?.contains("name=\"file\"") == true) {
                    val url = "/media/${nextId("m")}.jpg"
                    media[url] = part.body.readByteArray()
                    return JSONObject().put("url", url)
                }
            }
        }
        throw Fail(400, "no_file")
    }

    // --- discover ---

    private fun swipesLeft(me: User) = 50 - swipes.count { it.from == me.id && it.day == today() }

    private fun liked(from: String, to: String) = swipes.any { it.from == from && it.to == to && it.action != "NOPE" }

    private fun deck(me: User, limit: Int): JSONObject {
        val f = me.filters
        val cards = users.values.filter { u ->
            u.id != me.id && !u.banned && swipes.none { it.from == me.id && it.to == u.id } &&
                (me.lookingFor == "ANY" || u.gender == me.lookingFor) &&
                u.age in f.optInt("minAge", 18)..f.optInt("maxAge", 99) && (!f.optBoolean("onlineOnly") || u.online)
        }.take(limit).map { u ->
            JSONObject().put("userId", u.id).put("displayName", u.displayName).put("age", u.age).put("city", u.city)
                .put("job", u.job).put("bio", u.bio).put("isVerified", u.verified).put("isOnline", u.online)
                .put("isPersona", u.persona).put("interests", JSONArray(u.interests)).put("photoUrl", photoUrl(u))
        }
        return JSONObject().put("cards", JSONArray(cards)).put("remainingSwipes", swipesLeft(me))
    }

    private fun swipe(me: User, b: JSONObject): JSONObject {
        val other = user(b.getString("toUserId"))
        val action = b.getString("action")
        if (action !in listOf("LIKE", "NOPE", "SUPERLIKE")) throw Fail(400, "invalid_action")
        if (swipesLeft(me) <= 0) throw Fail(429, "out_of_swipes")
        swipes += Swipe(me.id, other.id, action, today())
        val res = JSONObject().put("matched", false)
        if (action == "NOPE") return res
        if (!liked(other.id, me.id)) { push(other.id, "new_like", JSONObject().put("userId", me.id)); return res }
        val c = conversationBetween(me.id, other.id, true)
        push(me.id, "match", JSONObject().put("conversationId", c.id).put("userId", other.id))
        push(other.id, "match", JSONObject().put("conversationId", c.id).put("userId", me.id))
        return res.put("matched", true).put("conversationId", c.id)
    }

    private fun rewind(me: User): JSONObject {
        val last = swipes.lastOrNull { it.from == me.id } ?: throw Fail(404, "nothing_to_rewind")
        swipes.remove(last)
        return ok()
    }

    private fun likes(me: User) = JSONObject().put("likes", JSONArray(users.values.filter { u ->
        !u.banned && liked(u.id, me.id) && swipes.none { it.from == me.id && it.to == u.id }
    }.map { u ->
        JSONObject().put("userId", u.id).put("displayName", u.displayName).put("age", u.age).put("city", u.city)
            .put("isVerified", u.verified).put("photoUrl", photoUrl(u))
    }))

    private fun matches(me: User) = JSONObject().put("matches", JSONArray(conversations.values.filter {
        it.matched && me.id in listOf(it.a, it.b)
    }.map { c ->
        val u = users.getValue(c.other(me.id))
        JSONObject().put("userId", u.id).put("displayName", u.displayName).put("photoUrl", photoUrl(u)).put("conversationId", c.id)
    }))

    // --- chat ---

    private fun conversationBetween(a: String, b: String, matched: Boolean): Conversation {
        val c = conversations.values.find { setOf(it.a, it.b) == setOf(a, b) }
            ?: Conversation(nextId("c"), a, b, matched).also { conversations[it.id] = it }
        if (matched) c.matched = true
        return c
    }

    private fun conversation(me: User, id: String) =
        conversations[id]?.takeIf { me.id == it.a || me.id == it.b } ?: throw Fail(404, "not_found")

    private fun flag(set: MutableSet<String>, uid: String, on: Boolean) { if (on) set += uid else set -= uid }

    private fun conversationsOf(me: User): JSONObject {
        val list = conversations.values.filter { (me.id == it.a || me.id == it.b) && me.id !in it.hidden }.map { c ->
            val u = users.getValue(c.other(me.id)); val last = c.messages.lastOrNull()
            JSONObject().put("conversationId", c.id).put("otherUserId", u.id).put("name", u.displayName)
                .put("photoUrl", photoUrl(u)).put("lastMessage", last?.getString("content") ?: JSONObject.NULL)
                .put("lastMessageType", last?.getString("type") ?: JSONObject.NULL)
                .put("lastMessageAt", last?.getString("createdAt") ?: c.createdAt.atOffset(ZoneOffset.UTC).toString())
                .put("lastMessageFromMe", last?.getString("senderId") == me.id)
                .put("unreadCount", c.messages.count { it.getString("senderId") != me.id && it.isNull("readAt") })
                .put("isOnline", u.online).put("isVerified", u.verified).put("pinned", me.id in c.pinned)
                .put("muted", me.id in c.muted)
        }.sortedWith(compareByDescending<JSONObject> { it.getBoolean("pinned") }
            .thenByDescending { OffsetDateTime.parse(it.getString("lastMessageAt")) })
        return JSONObject().put("conversations", JSONArray(list))
    }

    private fun search(me: User, q: String) = JSONObject().put("results", JSONArray(conversations.values
        .filter { me.id == it.a || me.id == it.b }
        .flatMap { c -> c.messages.filter { it.getString("content").contains(q, true) }.map { c.id to it } }
        .map { (cid, m) -> JSONObject().put("conversationId", cid).put("content", m.getString("content")) }))

    private fun readMessages(me: User, c: Conversation): JSONObject {
        val now = Instant.now().atOffset(ZoneOffset.UTC).toString()
        c.messages.filter { it.getString("senderId") != me.id && it.isNull("readAt") }.forEach { it.put("readAt", now) }
        return JSONObject().put("messages", JSONArray(c.messages.map { JSONObject(it.toString()) }))
    }

    private fun sendMessage(me: User, c: Conversation, b: JSONObject): JSONObject {
        val content = b.optString("content").trim()
        if (content.isEmpty()) throw Fail(400, "empty_message")
        val m = JSONObject().put("id", nextId("m")).put("senderId", me.id).put("content", content)
            .put("type", b.optString("type", "TEXT")).put("createdAt", Instant.now().atOffset(ZoneOffset.UTC).toString())
            .put("readAt", JSONObject.NULL)
        c.messages += m
        c.hidden.clear()
        push(c.other(me.id), "message", JSONObject().put("conversationId", c.id).put("message", JSONObject(m.toString())))
        return JSONObject().put("message", JSONObject(m.toString()))
    }

    // --- realtime ---

    private fun upgrade(uid: String) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@Backend) { sockets.getOrPut(uid) { mutableListOf() } += webSocket }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
        private fun gone(ws: WebSocket) = synchronized(this@Backend) { sockets[uid]?.remove(ws); Unit }
    })

    private fun push(uid: String, type: String, payload: JSONObject) {
        val frame = JSONObject().put("type", type).put("payload", payload).toString()
        sockets[uid]?.forEach { it.send(frame) }
    }
}
