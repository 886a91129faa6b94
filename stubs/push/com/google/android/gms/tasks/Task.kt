// Stand-in for the push service's task type: an already finished task with its result.
package com.google.android.gms.tasks

class Task<T>(val result: T) {

    /**
     * Always true in this stub; a Play services task gives false when it failed or was cancelled.
     */
    val isSuccessful: Boolean
        get() = true

    fun addOnCompleteListener(listener: (Task<T>) -> Unit): Task<T> {
        listener(this)
        return this
    }
}
