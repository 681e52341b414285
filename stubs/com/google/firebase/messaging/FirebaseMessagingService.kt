// Stand-in for Firebase Cloud Messaging's service, which the registries do not serve:
// only the members that FirebaseService calls. Runs and tests play the push service
// by calling onNewToken and onMessageReceived themselves.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
