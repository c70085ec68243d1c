/*
 * Stand-in for Twitter Kit's TwitterAuthClient. Authorising needs the Twitter app or its web sign-in:
 * here the user signed in there is what account is set to (none: a request fails as the kit's does
 * when it cannot authorise). Otherwise it answers as the kit does once the user agrees, with a session
 * whose token and secret stand for that user; userIdFor tells whose they are, as Twitter's server
 * tells the app's server.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TwitterAuthClient {
    /** The name of the Twitter user signed in on this device, or null for none. */
    public static volatile String account;
    /** "token secret" -> user id of the sessions given out. */
    private static final Map<String, Long> sessions = new ConcurrentHashMap<>();

    /** The id of the user a token and its secret stand for, or null. */
    public static Long userIdFor(String token, String secret) {
        return token == null || secret == null ? null : sessions.get(token + " " + secret);
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        String user = account;
        if (user == null) {
            callback.failure(new TwitterException("Twitter sign-in is not available on this device"));
            return;
        }
        TwitterAuthToken token = new TwitterAuthToken(UUID.randomUUID().toString(), UUID.randomUUID().toString());
        long userId = user.hashCode() & 0xffffffffL;
        sessions.put(token.token + " " + token.secret, userId);
        callback.success(new Result<>(new TwitterSession(token, userId, user)));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
