/*
 * Keeps the stored FCM registration token current. getToken fetches the token on demand and saves
 * it through SettingsService. onNewToken is called by the messaging library when the token
 * rotates, and it saves the new token only when SettingsService reports that a token is already
 * held.
 */
package com.albelor.firebase

import android.app.Activity
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.albelor.takedownlive.TakedownLiveApplication

class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {

    companion object {
        const val TAG = "FirebaseMessagingServic"

        @JvmStatic
        fun getToken(activity: Activity?) {
            Log.d(TAG, "trying to get token")
            // The fetch is asynchronous; on failure it only logs, and nothing is saved.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(TAG, "Fetching FCM registration token failed", task.exception)
                    return@addOnCompleteListener
                }
                val token = task.result
                Log.d(
                        TAG, "got Token: $token"
                )
                val settingsService = SettingsService.getInstance(activity)
                settingsService.setNotificationToken(token)
            }
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(
                TAG, "generated new Token: $token"
        )
        val settingsService = SettingsService.getInstance(TakedownLiveApplication.getContext())
        // The answer arrives through a callback, and only a true answer stores the rotated token,
        // so a user with no stored token gets none from rotation alone.
        settingsService.getHasNotificationToken {
            if(it) {
                settingsService.setNotificationToken(token)
            }
        }
    }
}
