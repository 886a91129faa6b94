// Stand-in for the app's server, for tests and the local start command: every endpoint of
// ShumLineApi, attachment and APK downloads, and the /ws/calls WebSocket, answered from in-memory
// state on a MockWebServer at 127.0.0.1. Not part of the app.
package stubs.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * releasesFile is read once, at construction (a missing file means no releases). profile is
 * reported as server_profile on calls, so a test can run one server per app profile.
 */
class StubServer(
    private val releasesFile: File = File("stubs/server/releases.json"),
    val profile: String? = null
) {
    // ---- test hooks ----

    /** Releases served by /api/mobile/releases; tests may add to it. */
    val releases: MutableList<Release> = CopyOnWriteArrayList(loadReleases())

    /** When set, every /api/mobile/releases request answers with this status (e.g. 503). */
    @Volatile var releasesFaultCode: Int? = null

    /** How long a call rings before it ends with status "timeout". */
    @Volatile var ringTimeoutMillis: Long = 45_000

    /** Source of every timestamp the server writes. */
    @Volatile var clock: Clock = Clock.systemUTC()

    /** Bodies posted to /api/mobile/releases/events, oldest first. */
    val releaseEvents: List<JsonObject> get() = synchronized(lock) { events.toList() }

    /** Creates a user as registration does; returns its id. */
    fun registerUser(username: String, password: String = "secret"): Int = synchronized(lock) {
        if (findUser(username) != null) throw IllegalArgumentException("user $username exists")
        createUser(username, password).id
    }

    /** The auth token of a user (the one login returns). */
    fun tokenFor(username: String): String = synchronized(lock) { userNamed(username).token }

    fun makeFriends(username: String, other: String): Unit = synchronized(lock) {
        friendships += pair(userNamed(username).id, userNamed(other).id)
    }

    fun pushTokens(username: String): List<String> = synchronized(lock) { userNamed(username).pushTokens.values.toList() }

    fun calls(): List<CallState> = synchronized(lock) {
        calls.values.map {
            CallState(it.id, users.getValue(it.callerId).username, users.getValue(it.receiverId).username, it.status, it.endedReason)
        }
    }

    // ---- lifecycle ----

    private var server: MockWebServer? = null
    // MockWebServer logs every request at INFO; tests only need its warnings. Held here so the
    // configured logger is not collected.
    private val serverLog: Logger = Logger.getLogger(MockWebServer::class.java.name)
    private val timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stub-server-timer").apply { isDaemon = true } }

    /** Starts on 127.0.0.1 (port 0 picks a free one) and returns the base URL, "http://127.0.0.1:PORT". */
    fun start(port: Int = 0): String {
        serverLog.level = Level.WARNING
        val s = MockWebServer()
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = this@StubServer.dispatch(request)
        }
        s.start(InetAddress.getByName("127.0.0.1"), port)
        server = s
        return "http://127.0.0.1:${s.port}"
    }

    fun shutdown() {
        timer.shutdownNow()
        server?.shutdown()
        server = null
    }

    // ---- state ----

    private val lock = Any()
    private val gson = GsonBuilder().serializeNulls().create()
    private val random = SecureRandom()
    private val counters = HashMap<String, Int>()
    private val users = LinkedHashMap<Int, StubUser>()
    private val tokens = HashMap<String, Int>()
    private val friendships = HashSet<Pair<Int, Int>>()
    private val friendRequests = LinkedHashMap<Int, StubFriendRequest>()
    private val chats = LinkedHashMap<Int, StubChat>()
    private val messages = HashMap<Int, StubMessage>()
    private val attachments = HashMap<Int, StubAttachment>()
    private val calls = LinkedHashMap<Int, StubCall>()
    private val wsGrants = HashMap<String, Pair<Int, Int>>() // ws_token -> (call id, user id)
    private val events = ArrayList<JsonObject>()

    private fun nextId(kind: String): Int = (counters.getOrDefault(kind, 0) + 1).also { counters[kind] = it }
    private fun now(): Instant = Instant.now(clock)
    private fun newToken(): String = ByteArray(20).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun pair(a: Int, b: Int) = if (a < b) a to b else b to a
    private fun areFriends(a: Int, b: Int) = pair(a, b) in friendships
    private fun findUser(username: String) = users.values.firstOrNull { it.username.equals(username, ignoreCase = true) }
    private fun userNamed(username: String) = findUser(username) ?: throw IllegalArgumentException("no user $username")

    private fun createUser(username: String, password: String): StubUser {
        val id = nextId("user")
        val tag = username.lowercase().let { t -> if (users.values.any { it.tag == t }) "$t$id" else t }
        val user = StubUser(id, username, password, tag, newToken())
        users[id] = user
        tokens[user.token] = id
        return user
    }

    // ---- HTTP plumbing ----

    private class HttpError(val code: Int, val detail: String) : Exception(detail)

    private inner class Req(val rec: RecordedRequest) {
        val method = rec.method ?: "GET"
        val url = rec.requestUrl ?: throw HttpError(400, "bad request line")
        val segments = url.pathSegments.filter { it.isNotEmpty() }
        val base = "http://" + (rec.getHeader("Host") ?: "127.0.0.1:${server?.port}")
        val bytes: ByteArray = rec.body.readByteArray()
        val me: StubUser? = rec.getHeader("Authorization")?.trim()
            ?.takeIf { it.startsWith("Token ", ignoreCase = true) }?.substring(6)?.trim()
            ?.let { tokens[it] }?.let { users[it] }
        val body: JsonObject by lazy {
            if (bytes.isEmpty()) JsonObject() else try {
                JsonParser.parseString(String(bytes, Charsets.UTF_8)).takeIf { it.isJsonObject }?.asJsonObject
                    ?: throw HttpError(400, "JSON object expected")
            } catch (e: HttpError) { throw e } catch (e: Exception) { throw HttpError(400, "malformed JSON") }
        }

        fun user(): StubUser = me ?: throw HttpError(401, "Authentication credentials were not provided.")
        fun query(name: String): String? = url.queryParameter(name)
        fun str(key: String): String? = body.get(key)?.takeIf { it.isJsonPrimitive }?.asString
        fun int(key: String): Int? = body.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.toIntOrNull()
        fun long(key: String): Long? = body.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.toLongOrNull()
        fun intList(key: String): List<Int> = (body.get(key) as? JsonArray)?.map {
            it.asString.toIntOrNull() ?: throw HttpError(400, "$key must hold ids")
        } ?: throw HttpError(400, "$key is required")
        fun need(key: String): String = str(key)?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "$key is required")
        fun needInt(key: String): Int = int(key) ?: throw HttpError(400, "$key is required")

        /** The first multipart part that carries a file: (filename, content type, bytes). */
        fun filePart(): Triple<String, String, ByteArray> {
            val type = rec.getHeader("Content-Type")?.toMediaTypeOrNull()
            val boundary = type?.parameter("boundary") ?: throw HttpError(400, "multipart body expected")
            MultipartReader(Buffer().write(bytes), boundary).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"].orEmpty()
                    val filename = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                    val data = part.body.readByteArray()
                    if (filename != null || disposition.contains("name=\"file\"")) {
                        return Triple(filename ?: "file", part.headers["Content-Type"] ?: "application/octet-stream", data)
                    }
                }
            }
            throw HttpError(400, "file part is required")
        }
    }

    private class Route(val method: String, pattern: String, val handle: (Req, List<Int>) -> MockResponse) {
        val parts = pattern.split('/')
        fun match(segments: List<String>): List<Int>? {
            if (segments.size != parts.size) return null
            val ids = ArrayList<Int>()
            for (i in parts.indices) {
                if (parts[i] == "{}") ids += segments[i].toIntOrNull() ?: return null
                else if (parts[i] != segments[i]) return null
            }
            return ids
        }
    }

    private fun dispatch(rec: RecordedRequest): MockResponse {
        // MockWebServer keeps every request for takeRequest(); nothing here reads them, so drop them.
        server?.let { while (it.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit }
        return try {
            synchronized(lock) {
                val req = Req(rec)
                val matching = routes.mapNotNull { route -> route.match(req.segments)?.let { route to it } }
                val (route, ids) = matching.firstOrNull { it.first.method == req.method }
                    ?: return if (matching.isEmpty()) fail(404, "Not found.") else fail(405, "Method \"${req.method}\" not allowed.")
                val open = req.segments.take(2) == listOf("api", "auth") || req.segments.take(3) == listOf("api", "mobile", "releases") ||
                    req.segments.take(1) == listOf("ws")
                if (!open) req.user()
                if (req.segments.take(3) == listOf("api", "mobile", "releases")) {
                    releasesFaultCode?.let { return fail(it, "Releases are unavailable.") }
                }
                route.handle(req, ids)
            }
        } catch (e: HttpError) {
            fail(e.code, e.detail)
        } catch (e: Exception) {
            fail(500, "${e.javaClass.simpleName}: ${e.message}")
        }
    }

    private val routes = listOf(
        Route("POST", "api/auth/register") { r, _ -> register(r) },
        Route("POST", "api/auth/token") { r, _ -> login(r) },
        Route("GET", "api/me") { r, _ -> json(200, userJson(r.user(), r)) },
        Route("PATCH", "api/me") { r, _ -> updateMe(r) },
        Route("POST", "api/me/avatar") { r, _ -> uploadAvatar(r) },
        Route("GET", "api/users/{}/avatar") { _, id -> avatar(id[0]) },
        Route("GET", "api/users/search") { r, _ -> searchUsers(r) },
        Route("GET", "api/friends") { r, _ -> json(200, friendsOf(r.user()).map { userJson(it, r) }.toJsonArray()) },
        Route("DELETE", "api/friends/{}") { r, id -> deleteFriend(r, id[0]) },
        Route("GET", "api/friends/requests/incoming") { r, _ -> requestList(r) { it.toId == r.user().id } },
        Route("GET", "api/friends/requests/outgoing") { r, _ -> requestList(r) { it.fromId == r.user().id } },
        Route("POST", "api/friends/requests") { r, _ -> sendFriendRequest(r) },
        Route("POST", "api/friends/requests/{}/accept") { r, id -> answerFriendRequest(r, id[0], "accepted") },
        Route("POST", "api/friends/requests/{}/decline") { r, id -> answerFriendRequest(r, id[0], "declined") },
        Route("POST", "api/friends/requests/{}/cancel") { r, id -> answerFriendRequest(r, id[0], "canceled") },
        Route("GET", "api/chats") { r, _ -> chatList(r) { true } },
        Route("GET", "api/chats/groups") { r, _ -> chatList(r) { it.type == "group" } },
        Route("POST", "api/chats/groups") { r, _ -> createGroup(r) },
        Route("POST", "api/chats/direct") { r, _ -> directChat(r) },
        Route("POST", "api/chats/saved") { r, _ -> savedChat(r) },
        Route("GET", "api/chats/groups/{}") { r, id -> json(200, groupJson(group(r, id[0]), r)) },
        Route("PATCH", "api/chats/groups/{}") { r, id -> updateGroup(r, id[0]) },
        Route("POST", "api/chats/groups/{}/members") { r, id -> addMembers(r, id[0]) },
        Route("DELETE", "api/chats/groups/{}/members/{}") { r, id -> removeMember(r, id[0], id[1]) },
        Route("POST", "api/chats/groups/{}/leave") { r, id -> leaveGroup(r, id[0]) },
        Route("GET", "api/chats/{}/messages") { r, id -> messagePage(r, id[0]) },
        Route("POST", "api/chats/{}/messages") { r, id -> sendMessage(r, id[0]) },
        Route("PATCH", "api/chats/{}/messages/{}") { r, id -> editMessage(r, id[0], id[1]) },
        Route("DELETE", "api/chats/{}/messages/{}") { r, id -> deleteMessage(r, id[0], id[1]) },
        Route("POST", "api/chats/{}/messages/{}/forward") { r, id -> forwardMessage(r, id[0], id[1]) },
        Route("POST", "api/chats/{}/read") { r, id -> markRead(r, id[0]) },
        Route("POST", "api/chat/attachments/initiate") { r, _ -> initiateAttachment(r) },
        Route("POST", "api/chat/attachments/{}/upload") { r, id -> uploadAttachment(r, id[0]) },
        Route("POST", "api/chat/attachments/{}/complete") { r, id -> completeAttachment(r, id[0]) },
        Route("GET", "api/chat/attachments/{}/download") { r, id -> downloadAttachment(r, id[0]) },
        Route("POST", "api/calls/initiate") { r, _ -> initiateCall(r) },
        Route("GET", "api/calls/active") { r, _ -> activeCalls(r) },
        Route("GET", "api/calls/{}") { r, id -> json(200, callJson(call(r, id[0]), r)) },
        Route("POST", "api/calls/{}/respond") { r, id -> respondCall(r, id[0]) },
        Route("POST", "api/calls/{}/end") { r, id -> endCallRequest(r, id[0]) },
        Route("POST", "api/push/register") { r, _ -> registerPush(r) },
        Route("GET", "api/mobile/releases/latest") { r, _ -> latestRelease(r) },
        Route("GET", "api/mobile/releases") { r, _ -> releaseList(r) },
        Route("POST", "api/mobile/releases/events") { r, _ -> releaseEvent(r) },
        Route("GET", "api/mobile/releases/apk/{}") { _, id -> apk(id[0]) },
        Route("GET", "ws/calls") { r, _ -> callSocket(r) },
    )

    // ---- JSON ----

    private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneOffset.UTC)

    private fun el(v: Any?): JsonElement = when (v) {
        null -> JsonNull.INSTANCE
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Instant -> JsonPrimitive(timeFormat.format(v))
        is Iterable<*> -> JsonArray().apply { v.forEach { add(el(it)) } }
        else -> throw IllegalArgumentException("no JSON form for $v")
    }

    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply { pairs.forEach { (k, v) -> add(k, el(v)) } }
    private fun List<JsonElement>.toJsonArray() = JsonArray().also { a -> forEach { a.add(it) } }

    private fun json(code: Int, body: JsonElement) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))
    private fun fail(code: Int, detail: String) = json(code, obj("detail" to detail))
    private fun ok() = json(200, obj("ok" to true))
    private fun noContent() = MockResponse().setResponseCode(204)
    private fun bytes(data: ByteArray, mime: String) = MockResponse().setResponseCode(200)
        .setHeader("Content-Type", mime).setBody(Buffer().write(data))

    private fun userJson(u: StubUser, r: Req) = obj(
        "id" to u.id, "username" to u.username, "first_name" to u.firstName, "last_name" to u.lastName, "tag" to u.tag,
        "avatar_url" to u.avatar?.let { "${r.base}/api/users/${u.id}/avatar/" }
    )

    private fun attachmentJson(a: StubAttachment, r: Req) = obj(
        "id" to a.id, "kind" to a.kind, "download_url" to "${r.base}/api/chat/attachments/${a.id}/download/",
        "thumb_url" to null, "mime_type" to a.mimeType, "size_bytes" to a.bytes?.size, "duration_ms" to a.durationMs,
        "width" to a.width, "height" to a.height, "status" to a.status, "expires_at" to null,
        "original_filename" to a.filename, "meta_json" to a.meta,
        "unavailable_detail" to (if (a.status == "deleted") "deleted" else null),
        "duration_sec" to a.durationMs?.let { (it / 1000).toInt() },
        "waveform_json" to (a.meta?.get("waveform") ?: a.meta?.get("waveform_json"))?.takeIf { it.isJsonArray }
    )

    private fun messageJson(m: StubMessage, r: Req): JsonObject {
        val own = m.senderId == r.user().id
        val files = m.attachments.map { attachmentJson(it, r) }
        return obj(
            "id" to m.id, "type" to m.type, "text" to m.text, "sender" to userJson(users.getValue(m.senderId), r),
            "status" to (if (!own) null else if (m.readAt != null) "read" else "sent"),
            "delivered_at" to null, "read_at" to (if (own) m.readAt else null),
            "attachment" to files.firstOrNull(), "attachments" to files, "meta_json" to m.meta,
            "reply_to_message_id" to m.replyTo, "reactions" to emptyList<Any>(),
            "created_at" to m.createdAt, "edited_at" to m.editedAt, "deleted_at" to m.deletedAt, "is_outgoing" to own
        )
    }

    private fun chatJson(c: StubChat, r: Req): JsonObject {
        val me = r.user().id
        val peer = if (c.type == "direct") c.members.keys.firstOrNull { it != me }?.let { users[it] } else null
        val last = c.messages.lastOrNull { it.deletedAt == null }
        val readUpTo = c.readUpTo[me] ?: 0
        return obj(
            "id" to c.id, "type" to c.type, "created_at" to c.createdAt, "updated_at" to c.updatedAt,
            "peer" to peer?.let { obj("id" to it.id, "username" to it.username, "tag" to it.tag) },
            "title" to c.title, "avatar_url" to null, "members_count" to c.members.size,
            "last_message" to last?.let {
                obj("id" to it.id, "type" to it.type, "text" to it.text, "sender_id" to it.senderId, "created_at" to it.createdAt)
            },
            "unread_count" to c.messages.count { it.senderId != me && it.deletedAt == null && it.id > readUpTo }
        )
    }

    private fun groupJson(c: StubChat, r: Req) = chatJson(c, r).apply {
        add("members", el(c.members.map { (id, m) ->
            obj("user" to userJson(users.getValue(id), r), "role" to m.role, "added_at" to m.addedAt)
        }))
    }

    private fun friendRequestJson(f: StubFriendRequest, r: Req) = obj(
        "id" to f.id, "status" to f.status, "from_user" to userJson(users.getValue(f.fromId), r),
        "to_user" to userJson(users.getValue(f.toId), r), "created_at" to f.createdAt, "updated_at" to f.updatedAt
    )

    private fun callJson(c: StubCall, r: Req) = obj(
        "id" to c.id, "room_name" to "call-${c.id}", "status" to c.status, "ended_reason" to c.endedReason,
        "caller" to userJson(users.getValue(c.callerId), r), "receiver" to userJson(users.getValue(c.receiverId), r),
        "created_at" to c.createdAt, "ringing_at" to c.createdAt, "accepted_at" to c.acceptedAt, "answered_at" to c.answeredAt,
        "ended_at" to c.endedAt, "last_signal_at" to c.lastSignalAt, "expires_at" to c.expiresAt,
        "server_profile" to profile, "server_host" to r.base.removePrefix("http://"), "server_title" to "ShumLine stand-in"
    )

    private fun callResponse(c: StubCall, r: Req): JsonObject {
        val me = r.user().id
        val wsToken = c.wsTokens.getOrPut(me) { newToken().also { wsGrants[it] = c.id to me } }
        return obj(
            "call_id" to c.id, "status" to c.status, "expires_at" to c.expiresAt, "ws_token" to wsToken,
            "server_profile" to profile, "server_host" to r.base.removePrefix("http://"), "server_title" to "ShumLine stand-in",
            "call" to callJson(c, r)
        )
    }

    // ---- auth and profile ----

    private fun register(r: Req): MockResponse {
        val username = r.need("username").trim()
        val password = r.need("password")
        if (password != r.str("password_confirm")) throw HttpError(400, "Passwords do not match.")
        if (findUser(username) != null) throw HttpError(400, "A user with that username already exists.")
        val user = createUser(username, password)
        user.firstName = r.str("first_name").orEmpty()
        user.lastName = r.str("last_name").orEmpty()
        return json(201, obj("token" to user.token, "user" to userJson(user, r)))
    }

    private fun login(r: Req): MockResponse {
        val user = users.values.firstOrNull { it.username == r.str("username") && it.password == r.str("password") }
            ?: throw HttpError(400, "Unable to log in with provided credentials.")
        return json(200, obj("token" to user.token, "user" to userJson(user, r)))
    }

    private fun updateMe(r: Req): MockResponse {
        val me = r.user()
        r.str("username")?.let { name ->
            if (name.isBlank()) throw HttpError(400, "username may not be blank.")
            if (findUser(name)?.let { it.id != me.id } == true) throw HttpError(400, "A user with that username already exists.")
            me.username = name.trim()
        }
        r.str("tag")?.let { tag ->
            if (users.values.any { it.id != me.id && it.tag.equals(tag, ignoreCase = true) }) throw HttpError(400, "This tag is taken.")
            me.tag = tag.ifBlank { null }
        }
        r.str("first_name")?.let { me.firstName = it }
        r.str("last_name")?.let { me.lastName = it }
        return json(200, userJson(me, r))
    }

    private fun uploadAvatar(r: Req): MockResponse {
        val me = r.user()
        val (_, mime, data) = r.filePart()
        me.avatar = data
        me.avatarMime = mime
        return json(200, userJson(me, r))
    }

    private fun avatar(userId: Int): MockResponse {
        val user = users[userId] ?: throw HttpError(404, "No such user.")
        return bytes(user.avatar ?: throw HttpError(404, "No avatar."), user.avatarMime)
    }

    private fun registerPush(r: Req): MockResponse {
        r.user().pushTokens[r.str("device_id").orEmpty()] = r.need("token")
        return ok()
    }

    // ---- friends ----

    private fun pendingBetween(from: Int, to: Int) =
        friendRequests.values.firstOrNull { it.status == "pending" && it.fromId == from && it.toId == to }

    private fun friendsOf(u: StubUser) =
        users.values.filter { it.id != u.id && areFriends(u.id, it.id) }.sortedBy { it.username.lowercase() }

    private fun searchUsers(r: Req): MockResponse {
        val me = r.user()
        val q = r.query("q")?.trim()?.lowercase().orEmpty()
        val found = if (q.isEmpty()) emptyList() else users.values.filter {
            it.id != me.id && (it.username.lowercase().contains(q) || it.tag?.lowercase()?.contains(q) == true)
        }.sortedBy { it.username.lowercase() }
        return json(200, found.map {
            val status = when {
                areFriends(me.id, it.id) -> "friend"
                pendingBetween(me.id, it.id) != null -> "outgoing_request"
                pendingBetween(it.id, me.id) != null -> "incoming_request"
                else -> "none"
            }
            obj("id" to it.id, "username" to it.username, "tag" to it.tag, "relationship_status" to status)
        }.toJsonArray())
    }

    private fun requestList(r: Req, mine: (StubFriendRequest) -> Boolean) =
        json(200, friendRequests.values.filter { it.status == "pending" && mine(it) }.map { friendRequestJson(it, r) }.toJsonArray())

    private fun sendFriendRequest(r: Req): MockResponse {
        val me = r.user()
        val to = users[r.needInt("user_id")] ?: throw HttpError(404, "No such user.")
        when {
            to.id == me.id -> throw HttpError(400, "You cannot add yourself.")
            areFriends(me.id, to.id) -> throw HttpError(400, "Already friends.")
            pendingBetween(me.id, to.id) != null -> throw HttpError(400, "Request already sent.")
            pendingBetween(to.id, me.id) != null -> throw HttpError(400, "This user has already sent you a request.")
        }
        val request = StubFriendRequest(nextId("friend_request"), me.id, to.id, now())
        friendRequests[request.id] = request
        return json(201, friendRequestJson(request, r))
    }

    /** accepted and declined are the recipient's answers, canceled is the sender's. */
    private fun answerFriendRequest(r: Req, id: Int, status: String): MockResponse {
        val me = r.user()
        val request = friendRequests[id]?.takeIf { it.status == "pending" && (if (status == "canceled") it.fromId else it.toId) == me.id }
            ?: throw HttpError(404, "No such pending request.")
        request.status = status
        request.updatedAt = now()
        if (status != "accepted") return ok()
        val created = friendships.add(pair(request.fromId, request.toId))
        return json(200, obj("ok" to true, "friendship_created" to created))
    }

    private fun deleteFriend(r: Req, userId: Int): MockResponse {
        if (!friendships.remove(pair(r.user().id, userId))) throw HttpError(404, "Not friends.")
        return noContent()
    }

    // ---- chats and groups ----

    private fun memberChat(r: Req, chatId: Int): StubChat {
        val chat = chats[chatId] ?: throw HttpError(404, "No such chat.")
        if (r.user().id !in chat.members) throw HttpError(403, "You are not a member of this chat.")
        return chat
    }

    private fun group(r: Req, id: Int) = memberChat(r, id).takeIf { it.type == "group" } ?: throw HttpError(404, "No such group.")

    private fun chatList(r: Req, filter: (StubChat) -> Boolean): MockResponse {
        val me = r.user().id
        val list = chats.values.filter { me in it.members && filter(it) }
            .sortedWith(compareByDescending<StubChat> { it.updatedAt }.thenByDescending { it.id })
        return json(200, list.map { chatJson(it, r) }.toJsonArray())
    }

    private fun newChat(type: String, title: String?, memberIds: List<Int>): StubChat {
        val chat = StubChat(nextId("chat"), type, title, now())
        memberIds.forEachIndexed { i, id ->
            chat.members[id] = StubMember(if (type == "group" && i == 0) "owner" else "member", chat.createdAt)
        }
        chats[chat.id] = chat
        return chat
    }

    private fun directChat(r: Req): MockResponse {
        val me = r.user()
        val peer = users[r.needInt("user_id")] ?: throw HttpError(404, "No such user.")
        if (peer.id == me.id) throw HttpError(400, "A direct chat needs another user.")
        val chat = chats.values.firstOrNull { it.type == "direct" && it.members.keys == setOf(me.id, peer.id) }
            ?: newChat("direct", null, listOf(me.id, peer.id))
        return json(200, chatJson(chat, r))
    }

    private fun savedChat(r: Req): MockResponse {
        val me = r.user()
        val chat = chats.values.firstOrNull { it.type == "saved" && me.id in it.members } ?: newChat("saved", null, listOf(me.id))
        return json(200, chatJson(chat, r))
    }

    private fun createGroup(r: Req): MockResponse {
        val me = r.user()
        val title = r.need("title").trim()
        val ids = r.intList("member_ids").filter { it != me.id }.distinct()
        ids.forEach { if (it !in users) throw HttpError(400, "No user with id $it.") }
        return json(201, chatJson(newChat("group", title, listOf(me.id) + ids), r))
    }

    private fun updateGroup(r: Req, id: Int): MockResponse {
        val chat = group(r, id)
        r.str("title")?.let { chat.title = it.trim().ifBlank { throw HttpError(400, "title may not be blank.") } }
        chat.updatedAt = now()
        return json(200, groupJson(chat, r))
    }

    private fun addMembers(r: Req, id: Int): MockResponse {
        val chat = group(r, id)
        val ids = r.intList("user_ids")
        ids.forEach { if (it !in users) throw HttpError(400, "No user with id $it.") }
        ids.filter { it !in chat.members }.forEach { chat.members[it] = StubMember("member", now()) }
        chat.updatedAt = now()
        return json(200, groupJson(chat, r))
    }

    private fun removeMember(r: Req, id: Int, userId: Int): MockResponse {
        val chat = group(r, id)
        if (chat.members[r.user().id]?.role != "owner") throw HttpError(403, "Only the owner removes members.")
        val member = chat.members[userId] ?: throw HttpError(404, "Not a member.")
        if (member.role == "owner") throw HttpError(400, "The owner cannot be removed.")
        chat.members.remove(userId)
        chat.updatedAt = now()
        return noContent()
    }

    private fun leaveGroup(r: Req, id: Int): MockResponse {
        val chat = group(r, id)
        val left = chat.members.remove(r.user().id)
        // The earliest remaining member takes over from a leaving owner.
        if (left?.role == "owner") chat.members.values.firstOrNull()?.role = "owner"
        chat.updatedAt = now()
        return ok()
    }

    // ---- messages ----

    private fun messagePage(r: Req, chatId: Int): MockResponse {
        val chat = memberChat(r, chatId)
        val limit = (r.query("limit")?.toIntOrNull() ?: 50).coerceIn(1, 200)
        val before = r.query("before")?.toIntOrNull()
        val older = chat.messages.filter { before == null || it.id < before }
        val page = older.takeLast(limit)
        val nextBefore = if (older.size > page.size) page.first().id else null
        return json(200, obj("results" to page.map { messageJson(it, r) }, "next_before" to nextBefore))
    }

    private fun chatMessage(r: Req, chatId: Int, messageId: Int): StubMessage {
        val chat = memberChat(r, chatId)
        return messages[messageId]?.takeIf { it.chat === chat } ?: throw HttpError(404, "No such message.")
    }

    private fun ownMessage(r: Req, chatId: Int, messageId: Int): StubMessage {
        val message = chatMessage(r, chatId, messageId)
        if (message.senderId != r.user().id) throw HttpError(403, "Only the sender may change a message.")
        if (message.deletedAt != null) throw HttpError(410, "The message is deleted.")
        return message
    }

    private fun postMessage(chat: StubChat, sender: StubUser, type: String, text: String?, files: List<StubAttachment>,
                            replyTo: Int?, clientId: String?, meta: JsonElement?): StubMessage {
        val message = StubMessage(nextId("message"), chat, sender.id, type, text, files, replyTo, clientId, meta, now())
        chat.messages += message
        messages[message.id] = message
        chat.updatedAt = message.createdAt
        chat.readUpTo[sender.id] = message.id
        return message
    }

    private fun sendMessage(r: Req, chatId: Int): MockResponse {
        val me = r.user()
        val chat = memberChat(r, chatId)
        val clientId = r.str("client_message_id")
        chat.messages.firstOrNull { clientId != null && it.senderId == me.id && it.clientMessageId == clientId }
            ?.let { return json(200, messageJson(it, r)) }
        val type = r.need("type")
        val text = r.str("text")
        val file = r.int("attachment_id")?.let { id ->
            attachments[id]?.takeIf { it.ownerId == me.id } ?: throw HttpError(400, "No such attachment.")
        }
        if (file != null && file.status != "ready") throw HttpError(400, "The attachment is not ready.")
        if (file == null && type != "text") throw HttpError(400, "attachment_id is required for type $type.")
        if (file == null && text.isNullOrBlank()) throw HttpError(400, "text is required.")
        val replyTo = r.int("reply_to_message_id")
        if (replyTo != null && messages[replyTo]?.chat !== chat) throw HttpError(400, "reply_to_message_id is not in this chat.")
        val message = postMessage(chat, me, type, text, listOfNotNull(file), replyTo, clientId, null)
        return json(201, messageJson(message, r))
    }

    private fun editMessage(r: Req, chatId: Int, messageId: Int): MockResponse {
        val message = ownMessage(r, chatId, messageId)
        val text = r.str("text") ?: throw HttpError(400, "text is required.")
        if (message.type == "text" && text.isBlank()) throw HttpError(400, "text may not be blank.")
        message.text = text
        message.editedAt = now()
        return json(200, messageJson(message, r))
    }

    private fun deleteMessage(r: Req, chatId: Int, messageId: Int): MockResponse {
        val message = ownMessage(r, chatId, messageId)
        message.deletedAt = now()
        message.text = null
        message.attachments.forEach { it.status = "deleted" }
        return ok()
    }

    /** The forward is a new message of the forwarding user; its attachments are copies, so they outlive the original. */
    private fun forwardMessage(r: Req, chatId: Int, messageId: Int): MockResponse {
        val me = r.user()
        val source = chatMessage(r, chatId, messageId)
        if (source.deletedAt != null) throw HttpError(410, "The message is deleted.")
        val target = memberChat(r, r.needInt("target_chat_id"))
        val copies = source.attachments.map { a ->
            StubAttachment(nextId("attachment"), me.id, a.kind, a.filename, a.mimeType, a.durationMs, a.width, a.height, a.meta)
                .also { it.status = a.status; it.bytes = a.bytes; attachments[it.id] = it }
        }
        val origin = users.getValue(source.senderId)
        val meta = obj(
            "forwarded_from_message_id" to source.id, "forwarded_from_user_id" to origin.id,
            "forwarded_from_username" to origin.username
        )
        val message = postMessage(target, me, source.type, source.text, copies, null, null, meta)
        return json(201, messageJson(message, r))
    }

    private fun markRead(r: Req, chatId: Int): MockResponse {
        val me = r.user()
        val chat = memberChat(r, chatId)
        val upTo = r.needInt("message_id")
        if (messages[upTo]?.chat !== chat) throw HttpError(400, "message_id is not in this chat.")
        chat.readUpTo[me.id] = maxOf(chat.readUpTo[me.id] ?: 0, upTo)
        val at = now()
        chat.messages.filter { it.id <= upTo && it.senderId != me.id && it.readAt == null }.forEach { it.readAt = at }
        return ok()
    }

    // ---- attachments ----

    private val maxAttachmentBytes = 50L * 1024 * 1024

    private fun ownAttachment(r: Req, id: Int) =
        attachments[id]?.takeIf { it.ownerId == r.user().id } ?: throw HttpError(404, "No such attachment.")

    private fun initiateAttachment(r: Req): MockResponse {
        val size = r.long("size_bytes") ?: throw HttpError(400, "size_bytes is required")
        if (size > maxAttachmentBytes) throw HttpError(400, "The file is larger than $maxAttachmentBytes bytes.")
        val a = StubAttachment(
            nextId("attachment"), r.user().id, r.need("kind"), r.str("filename") ?: "file",
            r.str("mime_type") ?: "application/octet-stream", r.long("duration_ms"), r.int("width"), r.int("height"),
            r.body.get("meta_json")?.takeIf { it.isJsonObject }?.asJsonObject
        )
        attachments[a.id] = a
        return json(201, obj(
            "attachment_id" to a.id, "upload_url" to "${r.base}/api/chat/attachments/${a.id}/upload/", "status" to a.status,
            "max_size_bytes" to maxAttachmentBytes, "expires_at" to now().plusSeconds(3600)
        ))
    }

    private fun uploadAttachment(r: Req, id: Int): MockResponse {
        val a = ownAttachment(r, id)
        if (a.status != "pending" && a.status != "uploaded") throw HttpError(400, "The attachment is ${a.status}.")
        val data = r.filePart().third
        if (data.size > maxAttachmentBytes) throw HttpError(400, "The file is larger than $maxAttachmentBytes bytes.")
        a.bytes = data
        a.status = "uploaded"
        return json(200, obj("ok" to true, "attachment_id" to a.id))
    }

    private fun completeAttachment(r: Req, id: Int): MockResponse {
        val a = ownAttachment(r, id)
        val wanted = r.str("status") ?: "ready"
        if (wanted == "ready" && a.bytes == null) throw HttpError(400, "Nothing was uploaded.")
        if (wanted != "ready" && wanted != "failed") throw HttpError(400, "status must be ready or failed.")
        if (a.status == "pending" || a.status == "uploaded") a.status = wanted
        return json(200, obj("ok" to true, "attachment" to attachmentJson(a, r)))
    }

    /** The owner and the members of a chat that holds it may download; 410 once its message is deleted. */
    private fun downloadAttachment(r: Req, id: Int): MockResponse {
        val me = r.user().id
        val a = attachments[id]?.takeIf { a ->
            a.ownerId == me || messages.values.any { m -> me in m.chat.members && m.attachments.any { it === a } }
        } ?: throw HttpError(404, "No such attachment.")
        if (a.status == "deleted") throw HttpError(410, "The attachment was deleted.")
        return bytes(a.bytes ?: throw HttpError(404, "Nothing was uploaded."), a.mimeType)
    }

    // ---- calls ----

    private fun call(r: Req, id: Int): StubCall {
        val c = calls[id] ?: throw HttpError(404, "No such call.")
        if (r.user().id != c.callerId && r.user().id != c.receiverId) throw HttpError(403, "Not your call.")
        return c
    }

    private fun initiateCall(r: Req): MockResponse {
        val me = r.user()
        val receiver = users[r.needInt("receiver_id")] ?: throw HttpError(404, "No such user.")
        if (receiver.id == me.id) throw HttpError(400, "You cannot call yourself.")
        if (!areFriends(me.id, receiver.id)) throw HttpError(403, "Calls are allowed between friends only.")
        val busy = calls.values.any { it.isLive && setOf(it.callerId, it.receiverId).any { u -> u == me.id || u == receiver.id } }
        val at = now()
        val c = StubCall(nextId("call"), me.id, receiver.id, at, at.plusMillis(ringTimeoutMillis))
        calls[c.id] = c
        if (busy) {
            c.status = "busy"; c.endedReason = "busy"; c.endedAt = at
        } else {
            timer.schedule({
                synchronized(lock) { if (c.status == "ringing") finishCall(c, "timeout", "timeout") }
            }, ringTimeoutMillis, TimeUnit.MILLISECONDS)
        }
        return json(201, callResponse(c, r))
    }

    private fun activeCalls(r: Req): MockResponse {
        val me = r.user().id
        return json(200, calls.values.filter { it.status == "ringing" && it.receiverId == me }.map { callJson(it, r) }.toJsonArray())
    }

    private fun respondCall(r: Req, id: Int): MockResponse {
        val c = call(r, id)
        if (r.user().id != c.receiverId) throw HttpError(403, "Only the receiver answers a call.")
        if (c.status != "ringing") throw HttpError(409, "The call is ${c.status}.")
        when (r.need("action").lowercase()) {
            "accept" -> { c.status = "accepted"; c.acceptedAt = now(); pushStatus(c) }
            "decline", "reject" -> finishCall(c, "declined", "decline")
            else -> throw HttpError(400, "action must be accept or decline.")
        }
        return json(200, callResponse(c, r))
    }

    private fun endCallRequest(r: Req, id: Int): MockResponse {
        val c = call(r, id)
        if (c.isLive) finishCall(c, "ended", r.str("reason")?.ifBlank { null } ?: "hangup")
        return json(200, callResponse(c, r))
    }

    private fun finishCall(c: StubCall, status: String, reason: String) {
        if (!c.isLive) return
        c.status = status
        c.endedReason = reason
        c.endedAt = now()
        pushStatus(c)
    }

    /** call.status to every socket joined to the call, and call.ended too once it is over. */
    private fun pushStatus(c: StubCall) {
        c.sockets.forEach { statusEvents(c).forEach { e -> it.send(e) } }
    }

    private fun statusEvents(c: StubCall): List<JsonObject> = listOfNotNull(
        obj("type" to "call.status", "call_id" to c.id.toString(), "status" to c.status),
        if (c.isLive) null else obj("type" to "call.ended", "call_id" to c.id.toString(), "reason" to c.endedReason)
    )

    private fun callSocket(r: Req): MockResponse {
        if (!r.rec.getHeader("Upgrade").equals("websocket", ignoreCase = true)) throw HttpError(400, "WebSocket upgrade expected.")
        val token = r.query("token").orEmpty()
        val socket = wsGrants[token]?.let { (callId, userId) -> CallSocket(userId, callId) }
            ?: tokens[token]?.let { CallSocket(it, null) }
            ?: throw HttpError(401, "Invalid token.")
        return MockResponse().withWebSocketUpgrade(socket)
    }

    /**
     * One connection to /ws/calls. callId is set when it was opened with a call's ws_token: only
     * such sockets receive the other side's signalling (offer, answer, candidates, media_connected),
     * so a screen that connected with the login token sees status events without taking the offer.
     */
    internal inner class CallSocket(val userId: Int, val callId: Int?) : WebSocketListener() {
        private var socket: WebSocket? = null

        fun send(event: JsonObject) { socket?.send(gson.toJson(event)) }

        override fun onOpen(webSocket: WebSocket, response: Response) { socket = webSocket }

        override fun onMessage(webSocket: WebSocket, text: String) {
            socket = webSocket
            synchronized(lock) { onSocketMessage(this, text) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            leave()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = leave()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = leave()

        private fun leave() = synchronized(lock) { calls.values.forEach { it.sockets.remove(this) } }
    }

    private fun onSocketMessage(sock: CallSocket, text: String) {
        val msg = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
            ?: return sock.send(obj("type" to "error", "message" to "JSON object expected"))
        val type = msg.get("type")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
        val c = msg.get("call_id")?.takeIf { it.isJsonPrimitive }?.asString?.toIntOrNull()?.let { calls[it] }
        if (c == null || (sock.userId != c.callerId && sock.userId != c.receiverId)) {
            return sock.send(obj("type" to "error", "message" to "unknown call"))
        }
        val other = c.other(sock.userId)
        msg.addProperty("user_id", sock.userId)
        when (type) {
            "call.join" -> {
                if (sock !in c.sockets) c.sockets += sock
                statusEvents(c).forEach { sock.send(it) }
                if (sock.callId == c.id) c.pending.remove(sock.userId)?.forEach { sock.send(JsonParser.parseString(it).asJsonObject) }
                c.sockets.filter { it.userId == other }.forEach { it.send(msg) }
            }
            "sdp.offer", "sdp.answer", "ice.candidate", "call.media_connected" -> {
                if (!c.isLive) return
                c.lastSignalAt = now()
                val targets = c.sockets.filter { it.userId == other && it.callId == c.id }
                if (targets.isEmpty()) c.pending.getOrPut(other) { ArrayList() } += gson.toJson(msg)
                targets.forEach { it.send(msg) }
                if (type == "call.media_connected" && c.status == "accepted") {
                    c.status = "active"
                    c.answeredAt = now()
                    pushStatus(c)
                }
            }
            "call.hangup" -> {
                c.sockets.filter { it.userId == other }.forEach { it.send(msg) }
                finishCall(c, "ended", msg.get("reason")?.takeIf { it.isJsonPrimitive }?.asString ?: "hangup")
            }
            else -> sock.send(obj("type" to "error", "message" to "unknown type $type"))
        }
    }

    // ---- releases ----

    private class ReleasesFile(val releases: List<Release> = emptyList())

    // Runs from the releases initializer, before the gson property exists.
    private fun loadReleases(): List<Release> =
        if (releasesFile.isFile) Gson().fromJson(releasesFile.readText(), ReleasesFile::class.java).releases else emptyList()

    private fun apkBytes(release: Release): ByteArray? = release.apkBytes
        ?: release.apk_file?.let { File(releasesFile.absoluteFile.parentFile, it) }?.takeIf { it.isFile }?.readBytes()

    private fun releasesFor(r: Req) = releases.filter {
        it.platform == (r.query("platform") ?: "android") && it.channel == (r.query("channel") ?: "stable")
    }.sortedByDescending { it.version_code }

    private fun releaseJson(release: Release, r: Req): JsonObject {
        val apk = apkBytes(release)
        return obj(
            "version_code" to release.version_code, "version_name" to release.version_name,
            "min_supported_code" to release.min_supported_code, "mandatory" to release.mandatory,
            "title" to release.title, "notes" to release.notes,
            "apk_url" to "${r.base}/api/mobile/releases/apk/${releases.indexOf(release)}/",
            "apk_size_bytes" to apk?.size, "apk_sha256" to (release.apk_sha256 ?: apk?.let { sha256(it) }),
            "published_at" to release.published_at
        )
    }

    private fun sha256(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

    private fun latestRelease(r: Req): MockResponse {
        val latest = releasesFor(r).firstOrNull() ?: throw HttpError(404, "No release for this platform and channel.")
        return json(200, releaseJson(latest, r))
    }

    private fun releaseList(r: Req): MockResponse {
        val limit = (r.query("limit")?.toIntOrNull() ?: 20).coerceAtLeast(1)
        return json(200, releasesFor(r).take(limit).map { releaseJson(it, r) }.toJsonArray())
    }

    private fun releaseEvent(r: Req): MockResponse {
        r.need("event")
        events += r.body
        return ok()
    }

    private fun apk(index: Int): MockResponse {
        val release = releases.getOrNull(index) ?: throw HttpError(404, "No such release.")
        return bytes(apkBytes(release) ?: throw HttpError(404, "This release has no APK file."), "application/vnd.android.package-archive")
    }
}
