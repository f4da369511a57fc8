// Stand-in for Firebase Instance ID (com.google.firebase.iid): a plain replacement for a vendor service that can't be had here.
package com.google.firebase.iid;

/**
 * Gives the token last set through {@link #setToken(String)}; null when none.
 */
public final class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private static volatile String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** Sets the token {@link #getToken()} gives; null for none. */
    public static void setToken(String newToken) {
        token = newToken;
    }

    public String getToken() {
        // Never fetches a token, unlike the real getToken().
        return token;
    }
}
