// Stand-in for the push service's client (Firebase Cloud Messaging isn't served here): only the
// token call that PushManager makes. It hands out one random token per app process.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {

    private val installToken = UUID.randomUUID().toString()

    val token: Task<String>
        get() = Task(installToken)

    companion object {
        private val instance = FirebaseMessaging()

        // Needs no FirebaseApp here, unlike the real client, whose getInstance throws when the
        // default app isn't initialised.
        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
