/*
 * Keeps the auth token and user identity in private SharedPreferences, storing each value under a
 * key suffixed with the server profile active at call time, as read from ServerConfig. Every write
 * also mirrors the values into unscoped legacy keys and sets the migration flag. Reads first call
 * ensureLegacyMigrated, which copies any legacy unscoped values into the active profile's keys
 * once. Switching the active profile therefore changes what the no-argument getters return.
 */
package com.example.shum1lov.data

import android.content.Context
import android.content.SharedPreferences
import com.example.shum1lov.ServerConfig

class AuthManager(context: Context) {
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences("shum_auth", Context.MODE_PRIVATE)

    fun getContext(): Context = appContext

    /**
     * Written with commit, so the values are on disk before this returns.
     */
    fun saveToken(token: String) {
        val profile = currentProfileKey()
        prefs.edit()
            .putString(scopedKey(KEY_TOKEN, profile), token)
            // Also mirror into the unscoped legacy key.
            .putString(KEY_TOKEN, token)
            .putString("auth_legacy_profile", profile)
            .putBoolean("auth_scoped_migrated", true)
            .commit()
    }

    fun getToken(): String? {
        ensureLegacyMigrated()
        return getToken(ServerConfig.getActiveProfile(appContext))
    }

    fun getToken(profile: ServerConfig.Profile): String? {
        ensureLegacyMigrated()
        return prefs.getString(scopedKey(KEY_TOKEN, profile.value), null)
    }

    /**
     * A 20-character token yields its first 8 characters, "...", then its last 4. A token of 12 or
     * fewer characters is returned whole.
     */
    fun getTokenPreview(): String {
        val token = getToken()
        if (token == null) return "no-token"
        if (token.length <= 12) return token
        return token.take(8) + "..." + token.takeLast(4)
    }

    fun saveUser(id: Int, username: String, tag: String? = null) {
        val profile = currentProfileKey()
        prefs.edit()
            .putInt(scopedKey(KEY_ID, profile), id)
            .putString(scopedKey(KEY_NAME, profile), username)
            .putString(scopedKey(KEY_TAG, profile), tag)
            // Also mirror into the unscoped legacy keys.
            .putInt(KEY_ID, id)
            .putString(KEY_NAME, username)
            .putString(KEY_TAG, tag)
            .putString("auth_legacy_profile", profile)
            .putBoolean("auth_scoped_migrated", true)
            .commit()
    }

    /**
     * Returns -1 when the active profile has no stored id.
     */
    fun getUserId(): Int {
        ensureLegacyMigrated()
        return prefs.getInt(scopedKey(KEY_ID, currentProfileKey()), -1)
    }

    fun getUsername(): String {
        ensureLegacyMigrated()
        return prefs.getString(scopedKey(KEY_NAME, currentProfileKey()), "User") ?: "User"
    }

    fun getUsername(profile: ServerConfig.Profile): String {
        ensureLegacyMigrated()
        return prefs.getString(scopedKey(KEY_NAME, profile.value), "User") ?: "User"
    }

    fun getTag(): String {
        ensureLegacyMigrated()
        return prefs.getString(scopedKey(KEY_TAG, currentProfileKey()), "") ?: ""
    }

    /**
     * Removes only the active profile's scoped keys plus the legacy keys, so other profiles stay
     * logged in. The migration flag stays set, so the cleared legacy keys are never migrated
     * again.
     */
    fun clear() {
        val profile = currentProfileKey()
        prefs.edit()
            .remove(scopedKey(KEY_TOKEN, profile))
            .remove(scopedKey(KEY_ID, profile))
            .remove(scopedKey(KEY_NAME, profile))
            .remove(scopedKey(KEY_TAG, profile))
            .remove(KEY_TOKEN)
            .remove(KEY_ID)
            .remove(KEY_NAME)
            .remove(KEY_TAG)
            .commit()
    }

    fun isLoggedIn(): Boolean = getToken() != null

    fun isLoggedIn(profile: ServerConfig.Profile): Boolean = getToken(profile) != null

    /**
     * Returns every profile entry that has a scoped token, checked across all entries whatever the
     * active profile.
     */
    fun loggedInProfiles(): List<ServerConfig.Profile> {
        ensureLegacyMigrated()
        return ServerConfig.Profile.entries.filter { profile ->
            prefs.getString(scopedKey(KEY_TOKEN, profile.value), null) != null
        }
    }

    private fun currentProfileKey(): String = ServerConfig.getActiveProfile(appContext).value

    /**
     * For example, base "auth_token" with profile value "p" gives "auth_token_p".
     */
    private fun scopedKey(base: String, profile: String): String = "${base}_${profile}"

    /**
     * Legacy values go to whichever profile is active on the first read before any save. After
     * that, the flag makes every call return at once.
     */
    private fun ensureLegacyMigrated() {
        if (prefs.getBoolean("auth_scoped_migrated", false)) return
        val profile = currentProfileKey()
        val editor = prefs.edit()

        val legacyToken = prefs.getString(KEY_TOKEN, null)
        if (legacyToken != null) editor.putString(scopedKey(KEY_TOKEN, profile), legacyToken)
        // Checked with contains, so the -1 default is never copied into a scoped key.
        if (prefs.contains(KEY_ID)) editor.putInt(scopedKey(KEY_ID, profile), prefs.getInt(KEY_ID, -1))
        val legacyName = prefs.getString(KEY_NAME, null)
        if (legacyName != null) editor.putString(scopedKey(KEY_NAME, profile), legacyName)
        val legacyTag = prefs.getString(KEY_TAG, null)
        if (legacyTag != null) editor.putString(scopedKey(KEY_TAG, profile), legacyTag)

        // The flag is set even when no legacy values existed, so this runs at most once.
        editor.putString("auth_legacy_profile", profile)
            .putBoolean("auth_scoped_migrated", true)
            .commit()
    }

    companion object {
        private const val KEY_TOKEN = "auth_token"
        private const val KEY_ID = "user_id"
        private const val KEY_NAME = "username"
        private const val KEY_TAG = "tag"
    }
}
