package com.example.shum1lov

import android.os.Looper
import com.example.shum1lov.data.AuthManager
import com.example.shum1lov.data.ShumLineApi
import java.time.Duration
import okhttp3.OkHttpClient
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import stubs.server.StubServer

/** Starts the server stand-in for each test and points both app profiles at it. */
class StubServerRule : ExternalResource() {
    lateinit var server: StubServer
        private set
    lateinit var url: String
        private set

    override fun before() {
        server = StubServer()
        url = server.start()
        // Both profiles point at this one server, so whichever profile the app picks reaches it.
        PROFILES.forEach { System.setProperty(it, url) }
    }

    override fun after() {
        // Cleared before shutdown, so a later test never finds the old port.
        PROFILES.forEach { System.clearProperty(it) }
        server.shutdown()
    }

    /** Registers [username] at the stand-in and stores its session in the app, as a login does; returns its id. */
    fun login(username: String): Int {
        val id = server.registerUser(username)
        AuthManager(RuntimeEnvironment.getApplication()).apply {
            saveToken(server.tokenFor(username))
            // The tag is lowercased as registration makes it. Registration would add the id if the
            // tag were already taken.
            saveUser(id, username, username.lowercase())
        }
        return id
    }

    /** The app's API interface acting as [username] (another user's side of a flow). */
    fun apiAs(username: String): ShumLineApi {
        val token = server.tokenFor(username)
        val client = OkHttpClient.Builder()
            .addInterceptor { it.proceed(it.request().newBuilder().header("Authorization", "Token $token").build()) }
            .build()
        return Retrofit.Builder().baseUrl(url).client(client)
            .addConverterFactory(GsonConverterFactory.create()).build().create(ShumLineApi::class.java)
    }

    private companion object {
        val PROFILES = listOf("shumline.server.germany", "shumline.server.home")
    }
}

/** Idles the main looper (without moving its clock), with short sleeps for network threads, until [condition] holds; fails after about 5 s. */
fun await(condition: () -> Boolean) {
    // 500 turns with a 10 ms sleep each give at least 5 s. The sleep lets OkHttp threads answer.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not met within 5 s")
}

/**
 * Idles the main looper, moving its clock 10 ms a turn so delayed posts run too, until [condition] holds; fails after
 * about 5 s, naming [what] it waited for.
 */
fun waitUntil(what: String = "condition", condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5_000
    while (true) {
        // Unlike await, this advances the looper clock, so postDelayed work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "timed out waiting: $what" }
        Thread.sleep(20)
    }
}
