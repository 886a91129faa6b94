/*
 * Asks for a room name and, when entering as owner, a pasted token in a dialog. Both buttons
 * require a non-blank trimmed room name and then only show the legacy_web_call_disabled message;
 * neither navigates nor makes any network call.
 */
package com.example.shum1lov

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class StartActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)

        val etRoomName = findViewById<EditText>(R.id.etRoomName)
        val btnJoinAsGuest = findViewById<Button>(R.id.btnJoinAsGuest)
        val btnJoinAsOwner = findViewById<Button>(R.id.btnJoinAsOwner)

        btnJoinAsGuest.setOnClickListener {
            // The button only checks the room name.
            val roomName = etRoomName.text.toString().trim()
            // Because of the trim, a name made only of spaces counts as empty.
            if (roomName.isEmpty()) {
                Toast.makeText(this, R.string.start_enter_room_name, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            Toast.makeText(this, R.string.legacy_web_call_disabled, Toast.LENGTH_SHORT).show()
        }

        btnJoinAsOwner.setOnClickListener {
            val roomName = etRoomName.text.toString().trim()
            // The owner path uses its own prompt string for a missing room name.
            if (roomName.isEmpty()) {
                Toast.makeText(this, R.string.start_enter_room_name_first, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // This field is built in code, placed in the dialog with setView, and read again when
            // the positive button is pressed.
            val tokenInput = EditText(this).apply {
                hint = getString(R.string.start_paste_jwt)
            }

            AlertDialog.Builder(this)
                .setTitle(R.string.start_owner_login)
                .setMessage(R.string.start_owner_message)
                .setView(tokenInput)
                .setPositiveButton(R.string.action_join) { _, _ ->
                    val token = tokenInput.text.toString().trim()
                    // An empty token closes the dialog without showing any message.
                    if (token.isEmpty()) return@setPositiveButton
                    Toast.makeText(this, R.string.legacy_web_call_disabled, Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton(R.string.action_cancel, null)
                .show()
        }
    }
}
