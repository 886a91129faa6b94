/*
 * Deletes a friend on the server and shows a toast with the result; only a successful response
 * reloads the friends list and then reruns the search.
 */
package com.example.shum1lov

import android.util.Log
import android.widget.Toast
import com.example.shum1lov.data.User

internal suspend fun ContactsActivity.removeFriend(user: User) {
    try {
        val response = api.deleteFriend(user.id)
        if (!response.isSuccessful) {
            Toast.makeText(
                this,
                getString(R.string.error_code, response.code()),
                Toast.LENGTH_SHORT
            ).show()
            // When the server rejects the delete, this return leaves the list and the search
            // results as they were.
            return
        }
        Toast.makeText(this, R.string.friend_removed, Toast.LENGTH_SHORT).show()
        loadFriends()
        rerunSearchIfNeeded()
    } catch (e: Exception) {
        // An exception from the delete call or from the reloads ends up here; it is logged and
        // then shown in a toast.
        Log.e("FRIENDS", "removeFriend failed: ${e.message}")
        Toast.makeText(
            this,
            getString(R.string.error_message, e.message.orEmpty()),
            Toast.LENGTH_SHORT
        ).show()
    }
}
