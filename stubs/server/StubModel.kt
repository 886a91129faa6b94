// Stand-in for the app's server, for tests and the local start command: the in-memory records
// that StubServer keeps, and the release entry read from releases.json. Not part of the app.
package stubs.server

import java.time.Instant

internal class StubUser(val id: Int, var username: String, var password: String, var tag: String?, val token: String) {
    var firstName = ""
    var lastName = ""
    var avatar: ByteArray? = null
    var avatarMime = "application/octet-stream"
    /** device_id -> push token */
    val pushTokens = LinkedHashMap<String, String>()
}

internal class StubFriendRequest(val id: Int, val fromId: Int, val toId: Int, val createdAt: Instant) {
    var status = "pending"
    var updatedAt: Instant = createdAt
}

internal class StubMember(var role: String, val addedAt: Instant)

/** type is "direct", "saved" or "group". */
internal class StubChat(val id: Int, val type: String, var title: String?, val createdAt: Instant) {
    var updatedAt: Instant = createdAt
    val members = LinkedHashMap<Int, StubMember>()
    val messages = ArrayList<StubMessage>()
    /** user id -> id of the newest message that user marked read */
    val readUpTo = HashMap<Int, Int>()
}

internal class StubMessage(
    val id: Int,
    val chat: StubChat,
    val senderId: Int,
    val type: String,
    var text: String?,
    val attachments: List<StubAttachment>,
    val replyTo: Int?,
    val clientMessageId: String?,
    val meta: com.google.gson.JsonElement?,
    val createdAt: Instant
) {
    var editedAt: Instant? = null
    var deletedAt: Instant? = null
    /** When another member first marked it read. */
    var readAt: Instant? = null
}

/** status goes "pending" -> "uploaded" -> "ready", or "failed"; "deleted" once its message is deleted. */
internal class StubAttachment(
    val id: Int,
    val ownerId: Int,
    val kind: String,
    val filename: String,
    val mimeType: String,
    val durationMs: Long?,
    val width: Int?,
    val height: Int?,
    val meta: com.google.gson.JsonObject?
) {
    var status = "pending"
    var bytes: ByteArray? = null
}

internal class StubCall(val id: Int, val callerId: Int, val receiverId: Int, val createdAt: Instant, val expiresAt: Instant) {
    var status = "ringing"
    var endedReason: String? = null
    var acceptedAt: Instant? = null
    var answeredAt: Instant? = null
    var endedAt: Instant? = null
    var lastSignalAt: Instant? = null
    /** user id -> that side's ws_token */
    val wsTokens = HashMap<Int, String>()
    /** Sockets that sent call.join for this call. */
    val sockets = ArrayList<StubServer.CallSocket>()
    /** Signalling for a side that has no call socket joined yet, delivered when one joins. */
    val pending = HashMap<Int, MutableList<String>>()

    fun other(userId: Int) = if (userId == callerId) receiverId else callerId
    val isLive get() = status == "ringing" || status == "accepted" || status == "active"
}

/** A call as tests see it: usernames of both sides, status and the reason it ended. */
data class CallState(val id: Int, val caller: String, val receiver: String, val status: String, val endedReason: String?)

/**
 * One release as written in releases.json; the fields the app reads keep the MobileReleaseInfo
 * names. apk_file names a file beside releases.json; a test may give apkBytes instead. apk_sha256,
 * when absent, is computed from the bytes.
 */
class Release(
    var platform: String = "android",
    var channel: String = "stable",
    var version_code: Int = 0,
    var version_name: String? = null,
    var min_supported_code: Int? = null,
    var mandatory: Boolean = false,
    var title: String? = null,
    var notes: String? = null,
    var apk_file: String? = null,
    var apk_sha256: String? = null,
    var published_at: String? = null,
    @Transient var apkBytes: ByteArray? = null
)
