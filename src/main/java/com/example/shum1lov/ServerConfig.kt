/*
 * Picks which backend server the app talks to and builds its connection settings. The chosen
 * profile is stored as its string value in private shared preferences. resolve reads it and
 * returns an Endpoints with the REST base URL, websocket base URL and TURN servers, taken from a
 * JVM system property override when one is set, otherwise from the profile's fixed host. The
 * accessors at the end each call resolve again, so a setActiveProfile call takes effect on their
 * next call. profileFromValue and profileFromEndpoint map loose strings back to a profile.
 */
package com.example.shum1lov

import android.content.Context

/**
 * Server profile selection, persisted in shared preferences.
 */
object ServerConfig {

    private const val PREFS_NAME = "server_config"
    private const val KEY_ACTIVE_PROFILE = "active_profile"

    private const val GERMANY_HOST = "de-server.example"
    private const val HOME_HOST = "home-server.example"
    private const val RU_TURN_USERNAME = "YOUR_TURN_USERNAME"
    private const val RU_TURN_PASSWORD = "YOUR_TURN_PASSWORD"

    /**
     * value is the form that is stored and parsed, and title is display text; renaming a value
     * makes previously stored choices fall back to GERMANY.
     */
    enum class Profile(val value: String, val title: String) {
        GERMANY("germany", "Germany (de-server.example)"),
        HOME("home", "RU (home-server.example)")
    }

    /**
     * All urls share one username and credential; both stay null for servers without
     * authentication.
     */
    data class TurnServer(
        val urls: List<String>,
        val username: String? = null,
        val credential: String? = null
    )

    data class Endpoints(
        val host: String,
        val apiBaseUrl: String,
        val wsBaseUrl: String,
        val profile: Profile,
        val turnServers: List<TurnServer> = emptyList()
    )

    fun getActiveProfile(context: Context): Profile {
        val prefs = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        /**
         * A missing key and an unrecognised stored string both end up as GERMANY.
         */
        val raw = prefs.getString(KEY_ACTIVE_PROFILE, Profile.GERMANY.value).orEmpty()
        return Profile.entries.firstOrNull { it.value == raw } ?: Profile.GERMANY
    }

    /**
     * apply writes to disk in the background, but the in-memory preferences change at once, so a
     * getActiveProfile call right after sees the new profile.
     */
    fun setActiveProfile(context: Context, profile: Profile) {
        context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ACTIVE_PROFILE, profile.value)
            .apply()
    }

    fun profileFromValue(value: String?): Profile? {
        // For example, " Home " becomes "home" and matches HOME, while null becomes "" and yields
        // null.
        val normalized = value?.trim()?.lowercase().orEmpty()
        return Profile.entries.firstOrNull { it.value == normalized }
    }

    fun profileFromEndpoint(value: String?, host: String? = null, apiBaseUrl: String? = null): Profile? {
        // An explicit profile value wins; the host and URL are only checked when the value names
        // no profile.
        profileFromValue(value)?.let { return it }

        val combined = listOfNotNull(host, apiBaseUrl)
            .joinToString(" ")
            .lowercase()

        return when {
            // GERMANY is tested first, so a string containing both hosts resolves to GERMANY.
            combined.contains(GERMANY_HOST) -> Profile.GERMANY
            combined.contains(HOME_HOST) -> Profile.HOME
            else -> null
        }
    }

    fun resolve(context: Context): Endpoints = resolve(getActiveProfile(context))

    fun resolve(profile: Profile): Endpoints {
        // The JVM property shumline.server.<profile value> (e.g. http://127.0.0.1:8080) points a
        // profile at a server on this machine; unset, the profile's own host stands.
        System.getProperty("shumline.server.${profile.value}")?.removeSuffix("/")?.let { url ->
            return Endpoints(
                host = url.substringAfter("://"),
                apiBaseUrl = url,
                wsBaseUrl = url.replaceFirst("http", "ws"),
                profile = profile
            )
        }
        // Only HOME supplies TURN servers (UDP and TCP on 3478, TLS on 5349); GERMANY keeps the
        // default empty list.
        return when (profile) {
            Profile.HOME ->
                Endpoints(
                    host = HOME_HOST,
                    apiBaseUrl = "https://$HOME_HOST",
                    wsBaseUrl = "wss://$HOME_HOST",
                    profile = Profile.HOME,
                    turnServers = listOf(
                        TurnServer(
                            urls = listOf(
                                "turn:$HOME_HOST:3478?transport=udp",
                                "turn:$HOME_HOST:3478?transport=tcp",
                                "turns:$HOME_HOST:5349?transport=tcp"
                            ),
                            username = RU_TURN_USERNAME,
                            credential = RU_TURN_PASSWORD
                        )
                    )
                )

            Profile.GERMANY ->
                Endpoints(
                    host = GERMANY_HOST,
                    apiBaseUrl = "https://$GERMANY_HOST",
                    wsBaseUrl = "wss://$GERMANY_HOST",
                    profile = Profile.GERMANY
                )
        }
    }

    /**
     * Each accessor resolves again, reading preferences and the system property on every call.
     */
    fun apiBaseUrl(context: Context): String = resolve(context).apiBaseUrl

    fun apiBaseUrl(profile: Profile): String = resolve(profile).apiBaseUrl

    fun wsBaseUrl(context: Context): String = resolve(context).wsBaseUrl

    fun wsBaseUrl(profile: Profile): String = resolve(profile).wsBaseUrl

    fun host(context: Context): String = resolve(context).host

    fun host(profile: Profile): String = resolve(profile).host

    fun turnServers(context: Context): List<TurnServer> = resolve(context).turnServers

    fun turnServers(profile: Profile): List<TurnServer> = resolve(profile).turnServers
}
