/*
 * Handles Firebase Cloud Messaging callbacks. A new registration token is saved to private
 * preferences. A message that carries a URL under the data key read below is rebroadcast inside
 * the process as a "message-received" Intent.
 */
package com.torvelix.virtualsports.core;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PushMessagingService extends FirebaseMessagingService {

    private static final String LOG_TAG = "VIRTUALSPORTS";

    @Override
    public void onNewToken(@NonNull String token) {

        Log.v(LOG_TAG, "onNewToken");

        // apply() writes asynchronously. PushMessagingServiceTest reads the token back from this
        // same file and key right after the call.
        getSharedPreferences("firebase", MODE_PRIVATE).edit().putString("deviceToken", token).apply();
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {

        String url = message.getData().get("torvelix.url");

        Log.v(LOG_TAG, "onMessageReceived: " + url);

        // A message without the key sends no broadcast, so the open page stays as it was.
        if (url != null) {

            Intent intent = new Intent("message-received");
            intent.putExtra("torvelix.url", url);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }
}
