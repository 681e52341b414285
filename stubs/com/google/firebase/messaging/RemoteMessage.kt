// Stand-in for Firebase Cloud Messaging's message: a push's sender, its data payload
// and its notification payload, made by whoever plays the push service.
package com.google.firebase.messaging

class RemoteMessage(
    val from: String?,
    val data: Map<String, String>,
    val notification: Notification? = null,
) {
    /**
     * Empty in this stub. Firebase's Notification carries the title, body and other fields.
     */
    class Notification
}
