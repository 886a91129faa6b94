/*
 * Minimal reply holding only a boolean ok flag.
 */
package com.example.shum1lov.data

data class GenericResponse(val ok: Boolean)
