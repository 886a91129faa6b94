/*
 * Robolectric tests drive ChatActivity's attachment features against a stub server. The features
 * covered are picked and shared images and files becoming drafts and being uploaded, voice
 * messages and video notes being recorded and played, received attachments being previewed, saved
 * or opened in other apps, and deleted ones showing placeholders. The screen runs under the
 * account that `stub.login` signs in, while the `anna` client sends attachments through initiate,
 * upload, complete and send. Files are offered through the app's FileProvider with registered
 * input streams, and the main looper is idled by hand so that clicks, dialogs and timers run.
 * Results are checked in the server's message list and in the bound RecyclerView rows.
 */
package com.example.shum1lov

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.text.format.Formatter
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.example.shum1lov.data.AttachmentInitiateRequest
import com.example.shum1lov.data.ChatMessage
import com.example.shum1lov.data.ConversationSummary
import com.example.shum1lov.data.DirectChatRequest
import com.example.shum1lov.data.GroupCreateRequest
import com.example.shum1lov.data.SendChatMessageRequest
import com.example.shum1lov.data.ShumLineApi
import com.example.shum1lov.databinding.ItemChatMessageBinding
import com.example.shum1lov.widget.ZoomImageView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMimeTypeMap
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/**
 * rows() reads only laid-out children, so the tall screen qualifier keeps every test message on
 * screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class ChatAttachmentsTest {

    private val app = RuntimeEnvironment.getApplication()
    @get:Rule val stub = StubServerRule()
    /**
     * This reads through the rule on each access instead of at construction, because JUnit applies
     * the rule only after the test instance is built.
     */
    private val server get() = stub.server
    /**
     * Both clients are set in startServer, before any test body runs.
     */
    private lateinit var anna: ShumLineApi
    private lateinit var boris: ShumLineApi
    /**
     * This is the id returned when `anna` is registered, and tests use it to start direct and
     * group chats with her.
     */
    private var annaId = 0
    /**
     * It stays null in tests that never open the screen, such as the ZoomImageView test, so
     * stopServer then does nothing.
     */
    private var controller: ActivityController<ChatActivity>? = null
    /**
     * Kotlin encodes this string as UTF-8, so the Cyrillic letters take two bytes each and
     * size_bytes is compared with the byte length, not the character count.
     */
    private val pdf = "%PDF-1.4 отчёт".toByteArray()
    /**
     * This is a real 8×8 PNG encoded by Bitmap.compress, so any decoder that gets it can produce a
     * drawable.
     */
    private val png: ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    @Before
    fun startServer() {
        // The users are registered and made friends before either client is built or any chat is
        // created.
        annaId = server.registerUser("anna")
        stub.login("boris")
        server.makeFriends("anna", "boris")
        anna = stub.apiAs("anna")
        boris = stub.apiAs("boris")
        // The shadow MimeTypeMap starts without these extensions, so each type the tests offer is
        // mapped here.
        val mimes = Shadow.extract<ShadowMimeTypeMap>(MimeTypeMap.getSingleton())
        mapOf("png" to "image/png", "pdf" to "application/pdf", "mp4" to "video/mp4").forEach { (ext, mime) -> mimes.addExtensionMimeTypeMapping(ext, mime) }
        // Every MediaPlayer reports a 3000 ms duration with no preparation delay, which sets the
        // voice test's playback length.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        // FileProvider keeps its roots across tests, but each test has its own cache folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun stopServer() {
        // This tears the screen down in lifecycle order. The safe call skips tests that opened no
        // screen.
        controller?.pause()?.stop()?.destroy()
    }

    /**
     * Suspend api calls run blocking on the test thread, so each call returns its result directly.
     */
    private fun <T> call(block: suspend () -> T): T = runBlocking { block() }

    /** anna's side: an attachment uploaded and sent as the server expects. */
    private fun sendAttachment(api: ShumLineApi, chatId: Int, kind: String, name: String, mime: String, bytes: ByteArray): ChatMessage = call {
        // The declared size is the byte count, so the server can compare it with the uploaded
        // part.
        val id = api.initiateAttachment(AttachmentInitiateRequest(kind, name, mime, bytes.size.toLong())).attachment_id
        // The bytes go up as a multipart form part named "file", typed with the given MIME type.
        api.uploadAttachment(id, MultipartBody.Part.createFormData("file", name, bytes.toRequestBody(mime.toMediaType())))
        api.completeAttachment(id)
        // Appending System.nanoTime() gives each send its own client_message_id, even when the
        // same file name is sent twice.
        api.sendChatMessage(chatId, SendChatMessageRequest(kind, attachment_id = id, client_message_id = name + System.nanoTime()))
    }

    /**
     * The chat is created by `boris` with `annaId`, so it is the chat the screen opens.
     */
    private fun directChat(): ConversationSummary = call { boris.createDirectChat(DirectChatRequest(annaId)) }

    /**
     * Only the `results` list of the response is returned, read from `anna`'s side.
     */
    private fun messages(chatId: Int) = call { anna.getChatMessages(chatId) }.results

    /**
     * The screen gets the chat id, a peer name, and a group flag derived from the chat type. For
     * example, a chat of type "group" gives true.
     */
    private fun open(chat: ConversationSummary, shared: ArrayList<Uri>? = null): ChatActivity {
        val intent = Intent(app, ChatActivity::class.java)
            .putExtra("chat_id", chat.id)
            .putExtra("peer_name", "anna")
            .putExtra("is_group", chat.type == "group")
        // The shared Uris arrive as the "shared_uris" parcelable list, so they become drafts as
        // soon as the screen is created.
        if (shared != null) intent.putParcelableArrayListExtra("shared_uris", shared)
        // setup() drives the screen through create, start and resume. The controller is kept so
        // stopServer can tear it down.
        controller = Robolectric.buildActivity(ChatActivity::class.java, intent).setup()
        return controller!!.get()
    }

    /**
     * A file another app offers, as a content Uri with its name and type (the app's FileProvider);
     * its content is registered apart, since this JVM can't close a provider's file descriptor.
     */
    private fun offered(file: File): Uri = FileProvider.getUriForFile(app, "com.example.shum1lov.fileprovider", file).also { uri ->
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
    }

    /**
     * The bytes are written into cacheDir under the given name, overwriting any earlier file with
     * that name.
     */
    private fun offered(name: String, bytes: ByteArray) = offered(File(app.cacheDir, name).apply { writeBytes(bytes) })

    /**
     * This advances the main looper's clock by `ms`, running every delayed task that falls due,
     * such as recorder and playback timers.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun ChatActivity.rows(): List<ItemChatMessageBinding> {
        val rv = findViewById<RecyclerView>(R.id.rvMessages)
        // The result keeps only children whose id is messageRoot, in layout order, so index 0 is
        // the top visible message.
        return (0 until rv.childCount).map { rv.getChildAt(it) }.filter { it.id == R.id.messageRoot }.map { ItemChatMessageBinding.bind(it) }
    }

    /** A click; a permission already granted answers through the main looper. */
    private fun ChatActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun ChatActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * This checks only the view's own visibility, not whether its parents are shown.
     */
    private fun ChatActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * The cast throws if the latest dialog is not an AlertDialog, or if no dialog has been shown.
     */
    private fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /** A button of the latest dialog; its click arrives through the main looper. */
    private fun press(button: Int) {
        latestDialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * This is true if any toast shown during the test had the text, not only the latest one.
     */
    private fun toasted(id: Int) = ShadowToast.showedToast(app.getString(id))

    @Test
    fun pickedImageAndFileBecomeDraftsAndAreSent() {
        val chat = directChat()
        val activity = open(chat)
        val photo = offered("photo.png", png)
        val report = offered("отчёт.pdf", pdf)

        // A picked draft can be dropped, after a question.
        activity.click(R.id.btnAttach)
        // The first pick returns a single photo as the result's data Uri.
        val firstPick = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(firstPick, Activity.RESULT_OK, Intent().setData(photo))
        assertTrue(activity.shown(R.id.rowDraftImages))
        // Clearing the drafts opens a confirmation dialog first. Only the positive button drops
        // the drafts.
        activity.click(R.id.btnClearDraftImages)
        assertEquals(app.getString(R.string.chat_clear_draft_images_message), latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        press(AlertDialog.BUTTON_POSITIVE)
        assertFalse(activity.shown(R.id.rowDraftImages))

        activity.click(R.id.btnAttach)
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        // The picker must be a multi-select document picker, so one result can carry several
        // files.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // Both files arrive through ClipData: the photo as the first item, then the report. The
        // result has no data Uri.
        val picked = Intent().apply { clipData = ClipData.newRawUri("", photo).apply { addItem(ClipData.Item(report)) } }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked)
        assertEquals(app.getString(R.string.chat_draft_media_count, 2), activity.text(R.id.tvDraftImages))
        val previews = activity.findViewById<android.widget.LinearLayout>(R.id.llDraftImagePreviews)
        // Previews follow the pick order: the image shows as a thumbnail, and the PDF shows as its
        // name in a TextView.
        assertTrue((previews.getChildAt(0) as ImageView).drawable != null)
        assertEquals("отчёт.pdf", (previews.getChildAt(1) as TextView).text.toString())

        activity.findViewById<TextView>(R.id.etMessage).text = "вот"
        // Sending posts the two drafts and the typed text as three messages, in the order image,
        // file, text, and the draft row is then hidden.
        activity.click(R.id.btnSendMessage)
        assertFalse(activity.shown(R.id.rowDraftImages))
        waitUntil { messages(chat.id).size == 3 }
        val sent = messages(chat.id)
        assertEquals(listOf("image", "file", "text"), sent.map { it.type })
        assertEquals(listOf("photo.png", "image/png", png.size.toLong()), sent[0].attachment!!.let { listOf(it.original_filename, it.mime_type, it.size_bytes) })
        assertEquals(listOf("отчёт.pdf", "application/pdf", pdf.size.toLong()), sent[1].attachment!!.let { listOf(it.original_filename, it.mime_type, it.size_bytes) })
        // No temporary `upload_` copies may remain in the cache after sending.
        assertTrue(app.cacheDir.listFiles()!!.none { it.name.startsWith("upload_") })

        // The rows: a thumbnail downloaded with the login, and the file with its size.
        waitUntil { activity.rows().size == 3 }
        val thumb = activity.rows()[0].llImageAttachments.getChildAt(0) as ImageView
        waitUntil { thumb.drawable != null }
        val file = activity.rows()[1]
        assertEquals("отчёт.pdf", file.tvFileName.text.toString())
        // The size is formatted with Formatter.formatShortFileSize against the PDF's byte length.
        assertEquals(Formatter.formatShortFileSize(activity, pdf.size.toLong()), file.tvFileMeta.text.toString())
    }

    @Test
    fun sharedFilesBecomeDraftsAndReachTheChat() {
        val chat = directChat()
        // Shared Uris land in the drafts without the picker being opened.
        val activity = open(chat, arrayListOf(offered("photo.png", png), offered("отчёт.pdf", pdf)))
        assertEquals(app.getString(R.string.chat_draft_media_count, 2), activity.text(R.id.tvDraftImages))

        activity.click(R.id.btnClearDraftImages)
        // Answering no keeps the drafts.
        press(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(activity.shown(R.id.rowDraftImages))

        // With no text typed, sending produces only the two attachment messages.
        activity.click(R.id.btnSendMessage)
        waitUntil { messages(chat.id).size == 2 }
        assertEquals(listOf("photo.png", "отчёт.pdf"), messages(chat.id).map { it.attachment!!.original_filename })
    }

    @Test
    fun oversizedFileIsRefusedAndRefusedUploadIsReported() {
        val group = call { boris.createGroupChat(GroupCreateRequest("Клуб", listOf(annaId))) }
        // setLength makes a file one byte past 50 MiB without writing its content.
        val big = File(app.cacheDir, "big.pdf").apply { RandomAccessFile(this, "rw").use { it.setLength(50L * 1024 * 1024 + 1) } }
        val activity = open(group, arrayListOf(offered(big), offered("photo.png", png)))
        // boris is out of the group, so the server refuses the photo's message.
        call { boris.leaveGroup(group.id) }

        activity.click(R.id.btnSendMessage)
        // The test first waits for the photo's failure toast, then checks that the too-large toast
        // had already been shown.
        waitUntil { toasted(R.string.chat_image_upload_failed) }
        assertTrue(toasted(R.string.chat_file_too_large))
        // Neither file becomes a message, and the temporary copies are still removed.
        assertTrue(call { anna.getChatMessages(group.id) }.results.isEmpty())
        assertTrue(app.cacheDir.listFiles()!!.none { it.name.startsWith("upload_") })
    }

    @Test
    fun microphoneAndCameraRefusalsShowTheirToasts() {
        val activity = open(directChat())
        // Each pair is a button and the toast text that a refused permission must show.
        for ((button, toast) in listOf(R.id.btnVoice to R.string.chat_microphone_permission_denied, R.id.btnVideoNote to R.string.chat_camera_permission_denied)) {
            activity.click(button)
            val request = shadowOf(activity).lastRequestedPermission
            // The refusal goes back through the activity's own callback, using the request code it
            // asked with.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast())
        }
        // generateSequence drains the started activities until it reaches null. None may be a
        // video capture, so a refused camera starts nothing.
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }.none { it.action == MediaStore.ACTION_VIDEO_CAPTURE })
    }

    /** Records as the user would: the recorder (the screen's own) writes its file while the clock runs. */
    private fun record(activity: ChatActivity, ms: Long) {
        // The first click starts recording, because the test granted RECORD_AUDIO beforehand.
        activity.click(R.id.btnVoice)
        assertEquals(app.getString(R.string.chat_recording_started), ShadowToast.getTextOfLatestToast())
        // The recorder is read by reflection from the private `voiceRecorder` field, to check its
        // source and find its output file.
        val recorder = ChatActivity::class.java.getDeclaredField("voiceRecorder").apply { isAccessible = true }.get(activity) as MediaRecorder
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorder).audioSource)
        // This gives the recorder's output file content, so the draft has bytes to upload.
        File(shadowOf(recorder).outputPath).writeBytes(byteArrayOf(1, 2, 3))
        // Advancing the clock by `ms` sets the recording length that the second click measures
        // when it stops.
        idle(ms)
        activity.click(R.id.btnVoice)
    }

    @Test
    fun voiceMessageIsRecordedSentAndPlayed() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val chat = directChat()
        val activity = open(chat)

        record(activity, 1_000)
        // The draft shows the duration as m:ss, so 1000 ms becomes "0:01".
        assertEquals(app.getString(R.string.chat_draft_voice_duration, "0:01"), activity.text(R.id.tvDraftVoice))
        activity.click(R.id.btnClearDraftVoice)
        press(AlertDialog.BUTTON_POSITIVE)
        assertFalse(activity.shown(R.id.rowDraftVoice))
        // Clearing the voice draft also deletes its `voice_` file from the cache.
        assertTrue(app.cacheDir.listFiles()!!.none { it.name.startsWith("voice_") })

        record(activity, 3_000)
        assertTrue(activity.shown(R.id.rowDraftVoice))
        activity.click(R.id.btnSendMessage)
        waitUntil { messages(chat.id).isNotEmpty() }
        val voice = messages(chat.id).single()
        assertEquals("voice", voice.type)
        // The recording length of 3000 ms reaches the server as duration_ms.
        assertEquals(3_000L, voice.attachment!!.duration_ms)
        assertTrue(voice.attachment!!.waveform_json!!.size >= 29)

        waitUntil { activity.rows().size == 1 }
        val row = activity.rows()[0]
        assertEquals(View.VISIBLE, row.llVoiceAttachment.visibility)
        // Before playback, the row shows the full length, 3000 ms as "0:03".
        assertEquals("0:03", row.tvVoiceDuration.text.toString())
        row.btnVoicePlay.performClick()
        // Starting playback resets the counter to "0:00".
        waitUntil { row.tvVoiceDuration.text.toString() == "0:00" }
        // After 1050 ms the counter shows "0:01".
        idle(1_050)
        assertEquals("0:01", row.tvVoiceDuration.text.toString())
        // A further 2500 ms brings playback to 3550 ms, past the 3000 ms media length set in
        // startServer, so the counter stops at "0:03".
        idle(2_500)
        assertEquals("0:03", row.tvVoiceDuration.text.toString())
    }

    @Test
    fun videoNoteIsCapturedSentAndPlayedInTheRoundDialog() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val chat = directChat()
        val activity = open(chat)

        // A camera that wrote nothing: nothing is sent.
        activity.click(R.id.btnVideoNote)
        val empty = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(empty, Activity.RESULT_OK, Intent())
        waitUntil { toasted(R.string.chat_video_note_upload_failed) }

        activity.click(R.id.btnVideoNote)
        val capture = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.action)
        // The capture must write to a Uri from the app's own FileProvider.
        val output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.example.shum1lov.fileprovider", output.authority)
        // The camera's output is simulated by writing to the cacheDir file named by the Uri's last
        // segment.
        val recorded = File(app.cacheDir, output.lastPathSegment!!).apply { writeBytes(byteArrayOf(0, 0, 0, 24)) }
        // The shadow metadata retriever reports a duration of 4000 ms for that exact path.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(recorded.absolutePath), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000")
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, Intent())
        // The test waits both for the message and for the recorded file to be deleted after the
        // upload.
        waitUntil { messages(chat.id).isNotEmpty() && !recorded.exists() }
        val note = messages(chat.id).single()
        assertEquals("video_note", note.type)
        assertEquals(4_000L, note.attachment!!.duration_ms)

        waitUntil { activity.rows().size == 1 }
        val row = activity.rows()[0]
        // The 4000 ms duration shows as "0:04".
        assertEquals("0:04", row.tvVideoNoteDuration.text.toString())
        row.flVideoNote.performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.vvVideoNote) != null }
        val dialog = latestDialog()
        // The dialog's round video view must use VideoNoteSurfaceListener as its surface listener.
        assertTrue(dialog.findViewById<CircularTextureView>(R.id.vvVideoNote)!!.surfaceTextureListener is VideoNoteSurfaceListener)
        dialog.findViewById<View>(R.id.btnCloseVideoNote)!!.performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun receivedImageIsPreviewedAndSavedFileAndVideoOpenInOtherApps() {
        val chat = directChat()
        // All three attachments are sent before the screen opens, so the first load shows them as
        // rows.
        sendAttachment(anna, chat.id, "image", "cat.png", "image/png", png)
        sendAttachment(anna, chat.id, "file", "отчёт.pdf", "application/pdf", pdf)
        sendAttachment(anna, chat.id, "video", "clip.mp4", "video/mp4", byteArrayOf(0, 0, 0, 24))
        val activity = open(chat)
        waitUntil { activity.rows().size == 3 }

        activity.rows()[0].llImageAttachments.getChildAt(0).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.ivPreview) != null }
        val preview = latestDialog()
        val gallery = ByteArrayOutputStream()
        // The stream registered for this gallery Uri captures whatever the save writes there, so
        // it can be compared with the PNG.
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), gallery)
        preview.findViewById<View>(R.id.btnSaveImage)!!.performClick()
        waitUntil { toasted(R.string.chat_attachment_saved) }
        assertArrayEquals(png, gallery.toByteArray())
        preview.findViewById<View>(R.id.btnCloseImage)!!.performClick()
        assertFalse(preview.isShowing)

        val opened = listOf(activity.rows()[1] to "application/pdf", activity.rows()[2] to "video/mp4").map { (row, mime) ->
            row.btnAttachmentAction.performClick()
            waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
            val view = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(mime, view.type)
            assertEquals("com.example.shum1lov.fileprovider", view.data!!.authority)
            assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            File(app.cacheDir, view.data!!.lastPathSegment!!).readBytes()
        }
        // Only the PDF's bytes are compared. The video is checked by its button label.
        assertArrayEquals(pdf, opened[0])
        assertEquals(app.getString(R.string.chat_video_open), activity.rows()[2].btnAttachmentAction.text.toString())
    }

    @Test
    fun imagePreviewPanAfterPinchMovesWithTheFingerLeftDown() {
        // A 1000×1000 bitmap is laid out in a 1000×1000 view, so the image starts out filling the
        // view.
        val view = ZoomImageView(app).apply { setImageBitmap(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888)) }
        view.layout(0, 0, 1000, 1000)
        val values = FloatArray(9)
        // This returns the image matrix's x scale and x translation.
        fun state() = values.also { view.imageMatrix.getValues(it) }.let { it[Matrix.MSCALE_X] to it[Matrix.MTRANS_X] }
        // Every pointer sits at y = 500, so the gestures move only along x.
        fun touch(action: Int, vararg fingers: Pair<Int, Float>) {
            val props = fingers.map { MotionEvent.PointerProperties().apply { id = it.first; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = fingers.map { MotionEvent.PointerCoords().apply { x = it.second; y = 500f; pressure = 1f } }
            view.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, fingers.size, props.toTypedArray(), coords.toTypedArray(),
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0))
        }
        touch(MotionEvent.ACTION_DOWN, 0 to 400f)
        // The second finger goes down with pointer index 1 shifted into the action.
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0 to 400f, 1 to 600f)
        // The finger gap grows from 200 px to 400 px and then to 600 px, which zooms the image in.
        touch(MotionEvent.ACTION_MOVE, 0 to 300f, 1 to 700f)
        touch(MotionEvent.ACTION_MOVE, 0 to 200f, 1 to 800f)
        val (scale, pinchedX) = state()
        assertTrue(scale > 1f)
        // The first finger lifts; the second one drags on by 10 px and the image follows it by as much.
        touch(MotionEvent.ACTION_POINTER_UP, 0 to 200f, 1 to 800f)
        // The move now carries only pointer 1, going from 800 to 810.
        touch(MotionEvent.ACTION_MOVE, 1 to 810f)
        // A tolerance of 0.01 absorbs float rounding in the matrix.
        assertEquals(pinchedX + 10f, state().second, 0.01f)
    }

    @Test
    fun deletedAttachmentsShowPlaceholders() {
        val chat = directChat()
        val photo = sendAttachment(anna, chat.id, "image", "cat.png", "image/png", png)
        val report = sendAttachment(anna, chat.id, "file", "отчёт.pdf", "application/pdf", pdf)
        // The photo's message is deleted before the screen loads, so its row starts as a
        // placeholder.
        call { anna.deleteChatMessage(chat.id, photo.id) }
        val activity = open(chat)
        waitUntil { activity.rows().size == 2 }
        val deleted = activity.rows()[0]
        // The placeholder text sits in the file-name view, while the action button and image
        // thumbnails are hidden.
        assertEquals(app.getString(R.string.chat_image_deleted_placeholder), deleted.tvFileName.text.toString())
        assertEquals(View.GONE, deleted.btnAttachmentAction.visibility)
        assertEquals(View.GONE, deleted.llImageAttachments.visibility)

        // Deleted after the list was loaded: the download answers "gone".
        call { anna.deleteChatMessage(chat.id, report.id) }
        activity.rows()[1].btnAttachmentAction.performClick()
        waitUntil { toasted(R.string.chat_attachment_unavailable) }
        // A download that answers "gone" opens no other app.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
