/*
 * Reply with an ok flag; friendship_created defaults to null when omitted.
 */
package com.example.shum1lov.data

data class FriendshipActionResponse(val ok: Boolean, val friendship_created: Boolean? = null)
