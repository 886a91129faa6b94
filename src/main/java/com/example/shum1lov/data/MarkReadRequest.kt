/*
 * Carries the single message id that this read mark refers to.
 */
package com.example.shum1lov.data

data class MarkReadRequest(
    val message_id: Int,
)
