// Stand-in for Play services Instance ID (com.google.android.gms.iid): a plain replacement for a vendor service that can't be had here.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gives the token registered for a sender id through {@link #registerToken(String, String)},
 * and fails with an IOException when none is registered for it. Every request is kept.
 */
public final class InstanceID {

    private static final Map<String, String> TOKENS = new HashMap<String, String>();

    /** Every {@link #getToken(String, String, Bundle)} call, in order. */
    public static final List<TokenRequest> tokenRequests = Collections.synchronizedList(new ArrayList<TokenRequest>());

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /** Registers the token given for a sender id; a null token removes it. */
    public static void registerToken(String senderId, String token) {
        synchronized (TOKENS) {
            if (token == null) {
                TOKENS.remove(senderId);
            } else {
                TOKENS.put(senderId, token);
            }
        }
    }

    /** The context this instance was made with. */
    public Context getContext() {
        return context;
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        tokenRequests.add(new TokenRequest(authorizedEntity, scope, extras));
        String token;
        synchronized (TOKENS) {
            token = TOKENS.get(authorizedEntity);
        }
        if (token == null) {
            throw new IOException("No token registered for sender id " + authorizedEntity);
        }
        return token;
    }

    /** One token request as handed in. */
    public static final class TokenRequest {
        public final String authorizedEntity;
        public final String scope;
        public final Bundle extras;

        public TokenRequest(String authorizedEntity, String scope, Bundle extras) {
            this.authorizedEntity = authorizedEntity;
            this.scope = scope;
            this.extras = extras;
        }

        @Override
        public String toString() {
            return "TokenRequest{" + authorizedEntity + ", " + scope + "}";
        }
    }
}
