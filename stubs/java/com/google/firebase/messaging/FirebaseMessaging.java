// Stand-in for Firebase's FirebaseMessaging: this install's token and subscribed topics, kept in the app's private preferences.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {
    private final SharedPreferences preferences;

    private FirebaseMessaging(Context context) {
        preferences = context.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
    }

    public static FirebaseMessaging getInstance() {
        try {
            Object application = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return new FirebaseMessaging((Context) application);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Task<String> getToken() {
        String token = preferences.getString("token", null);
        if (token == null) {
            // The token is a random UUID made here and kept in preferences, not one issued by
            // Firebase's servers.
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).apply();
        }
        return completed(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        Set<String> topics = getTopics();
        // Topics are only recorded in local preferences; no server subscription is made, unlike
        // Firebase.
        topics.add(topic);
        preferences.edit().putStringSet("topics", topics).apply();
        return completed(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        Set<String> topics = getTopics();
        topics.remove(topic);
        preferences.edit().putStringSet("topics", topics).apply();
        return completed(null);
    }

    public Set<String> getTopics() {
        return new HashSet<>(preferences.getStringSet("topics", Collections.emptySet()));
    }

    private static <T> Task<T> completed(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setResult(result);
        return source.getTask();
    }
}
