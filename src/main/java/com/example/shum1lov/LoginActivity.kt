/*
 * Runs the login screen. If AuthManager already reports a session it goes straight to
 * ContactsActivity. Otherwise it reads the typed credentials, calls ShumLineApi.login, saves the
 * returned token and user, refreshes the user through getMe, registers for push and opens
 * ContactsActivity. Registration runs in a dialog that only creates the account and leaves the
 * user on this screen to log in. The server picker switches the active ServerConfig profile and
 * rebuilds authManager and api, so later calls use objects created after the switch.
 */
package com.example.shum1lov

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.shum1lov.data.AuthManager
import com.example.shum1lov.data.LoginRequest
import com.example.shum1lov.data.RegisterRequest
import com.example.shum1lov.data.ShumLineApi
import kotlinx.coroutines.launch
import retrofit2.HttpException

class LoginActivity : AppCompatActivity() {

    private lateinit var etUsername: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnLogin: Button
    private lateinit var btnRegister: Button
    private lateinit var btnServerSelect: Button

    /**
     * Not final after onCreate: showServerSelectDialog replaces both, and login and register read
     * the current values when their coroutines run.
     */
    private lateinit var authManager: AuthManager
    private lateinit var api: ShumLineApi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The api is built from authManager, so authManager must exist first.
        authManager = AuthManager(this)
        api = ShumLineApi.create(authManager)

        // This check runs before setContentView, so an existing session never inflates the layout.
        // The return is needed because finish() does not stop the rest of onCreate.
        if (authManager.isLoggedIn()) {
            startActivity(Intent(this, ContactsActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_login)

        etUsername = findViewById(R.id.etUsername)
        etPassword = findViewById(R.id.etPassword)
        btnLogin = findViewById(R.id.btnLogin)
        btnRegister = findViewById(R.id.btnRegister)
        btnServerSelect = findViewById(R.id.btnServerSelectLogin)

        updateServerButtonText()

        btnLogin.setOnClickListener {
            // Only the username is trimmed, so "  bob " is sent as "bob".
            val username = etUsername.text.toString().trim()
            // The password is sent as typed, as registration sends it.
            val password = etPassword.text.toString()
            if (username.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, R.string.login_fill_credentials, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            login(username, password)
        }

        btnRegister.setOnClickListener {
            showRegistrationDialog()
        }

        btnServerSelect.setOnClickListener {
            showServerSelectDialog()
        }
    }

    private fun login(username: String, password: String) {
        // lifecycleScope cancels this coroutine if the activity is destroyed while the request is
        // in flight.
        lifecycleScope.launch {
            try {
                val response = api.login(LoginRequest(username, password))
                // The token and user are stored before getMe, so the login's user stays saved even
                // if the refresh below throws.
                authManager.saveToken(response.token)
                authManager.saveUser(response.user.id, response.user.username, response.user.tag)
                Log.d("AUTH", "login ok user=${response.user.username} id=${response.user.id} token=${authManager.getTokenPreview()}")

                // Refresh the stored user from the server; a failure here does not abort the login.
                try {
                    val me = api.getMe()
                    authManager.saveUser(me.id, me.username, me.tag)
                    Log.d("AUTH", "getMe ok user=${me.username} id=${me.id} token=${authManager.getTokenPreview()}")
                } catch (e: Exception) {
                    Log.e("AUTH", "getMe failed after login: ${e.message}")
                }

                Toast.makeText(
                    this@LoginActivity,
                    getString(R.string.login_welcome, response.user.username),
                    Toast.LENGTH_SHORT
                ).show()
                PushManager.registerPushTokenIfPossible(this@LoginActivity, authManager)

                startActivity(Intent(this@LoginActivity, ContactsActivity::class.java))
                finish()
            } catch (e: Exception) {
                Log.e("AUTH", "login failed: ${e.message}")
                Toast.makeText(
                    this@LoginActivity,
                    getString(R.string.login_failed, e.message ?: ""),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun showRegistrationDialog() {
        val dialogView = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Converts 20dp to pixels, so a density of 2.0 gives 40px on the left, top and right,
            // with no bottom padding.
            val p = (20 * resources.displayMetrics.density).toInt()
            setPadding(p, p, p, 0)
        }

        val usernameInput = EditText(this).apply {
            hint = getString(R.string.register_username)
            inputType = InputType.TYPE_CLASS_TEXT
        }
        val passwordInput = EditText(this).apply {
            hint = getString(R.string.register_password)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val repeatPasswordInput = EditText(this).apply {
            hint = getString(R.string.register_repeat_password)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }

        dialogView.addView(usernameInput)
        dialogView.addView(passwordInput)
        dialogView.addView(repeatPasswordInput)

        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.register_create_account)
            .setView(dialogView)
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_register_short, null)
            .create()

        dialog.setOnShowListener {
            UiDialogStyler.applyOkCancel(dialog)
            // getButton only returns the button after the dialog is shown, which is why this runs
            // inside setOnShowListener.
            val registerButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            registerButton.setOnClickListener {
                val username = usernameInput.text.toString().trim()
                val password = passwordInput.text.toString()
                val repeatPassword = repeatPasswordInput.text.toString()

                if (username.isEmpty() || password.isEmpty() || repeatPassword.isEmpty()) {
                    Toast.makeText(this, R.string.register_fill_all_fields, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                // The match is checked here, but both values are still sent to the server in
                // RegisterRequest.
                if (password != repeatPassword) {
                    Toast.makeText(this, R.string.register_passwords_do_not_match, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                register(username, password, repeatPassword, dialog)
            }
        }

        dialog.show()
    }

    /**
     * The dialog stays open until the server accepts the account, so a failed attempt can be
     * retried without retyping.
     */
    private fun register(username: String, password: String, repeatPassword: String, dialog: AlertDialog) {
        lifecycleScope.launch {
            try {
                api.register(RegisterRequest(username, password, repeatPassword))
                Log.d("AUTH", "register ok endpoint=/api/auth/register/ user=$username")

                dialog.dismiss()
                // Prefills the new username and clears the password, so the user must log in
                // explicitly.
                etUsername.setText(username)
                etPassword.setText("")
                // Clears any stored session, so a successful registration never leaves the app
                // logged in.
                authManager.clear()

                Toast.makeText(this@LoginActivity, R.string.register_success, Toast.LENGTH_LONG).show()
            } catch (e: HttpException) {
                Log.e("AUTH", "register http=${e.code()} message=${e.message()}")
                val msg = if (e.code() == 400) {
                    getString(R.string.register_bad_request)
                } else {
                    getString(R.string.register_failed, e.message() ?: "")
                }
                Toast.makeText(this@LoginActivity, msg, Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Log.e("AUTH", "register exception: ${e.message}")
                Toast.makeText(
                    this@LoginActivity,
                    getString(R.string.register_failed, e.message ?: ""),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun updateServerButtonText() {
        val activeProfile = ServerConfig.getActiveProfile(this)
        btnServerSelect.text = getString(R.string.server_current, activeProfile.title)
    }

    private fun showServerSelectDialog() {
        // The dialog index of each profile follows the order of the entries.
        val profiles = ServerConfig.Profile.entries.toTypedArray()
        val labels = profiles.map { it.title }.toTypedArray()
        val activeProfile = ServerConfig.getActiveProfile(this)
        // indexOf returns -1 when the active profile is not among the entries. It is coerced to 0
        // so the first entry is checked instead.
        val checked = profiles.indexOf(activeProfile).coerceAtLeast(0)
        // Only changed by a tap, so Apply with no tap keeps the initially checked profile.
        var selected = checked

        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.server_select)
            .setSingleChoiceItems(labels, checked) { _, which -> selected = which }
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_apply) { _, _ ->
                val newProfile = profiles[selected]
                // Reapplying the current profile does nothing and keeps the current objects.
                if (newProfile == activeProfile) return@setPositiveButton

                ServerConfig.setActiveProfile(this, newProfile)
                // Rebuilt in the same order as onCreate, authManager first, because the api
                // depends on it.
                authManager = AuthManager(this)
                api = ShumLineApi.create(authManager)

                // The newly selected profile may already report a session, in which case the app
                // goes straight to contacts as on startup.
                if (authManager.isLoggedIn()) {
                    startActivity(Intent(this, ContactsActivity::class.java))
                    finish()
                } else {
                    updateServerButtonText()
                    Toast.makeText(
                        this,
                        getString(R.string.server_switched_restart_login, newProfile.title),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            .create()
        // Styles the OK and Cancel buttons once they exist.
        dialog.setOnShowListener { UiDialogStyler.applyOkCancel(dialog) }
        dialog.show()
    }
}
