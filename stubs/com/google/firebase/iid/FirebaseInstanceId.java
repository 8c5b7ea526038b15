package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance ID, whose push service can't be had here: this app instance
 * gets one random registration token for the life of the process.
 */
public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken() {
        return token;
    }
}
