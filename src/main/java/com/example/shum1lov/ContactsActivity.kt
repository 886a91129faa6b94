package com.example.shum1lov

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.example.shum1lov.data.AuthManager
import com.example.shum1lov.data.ShumLineApi

class ContactsActivity : AppCompatActivity() {

    private lateinit var authManager: AuthManager
    internal lateinit var api: ShumLineApi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        authManager = AuthManager(this)
        api = ShumLineApi.create(authManager)
        setContentView(R.layout.activity_contacts)
    }

    internal fun loadFriends() {
    }

    internal fun rerunSearchIfNeeded() {
    }
}
