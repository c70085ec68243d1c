/*
 * Stand-in for Twitter Kit's TwitterAuthClient. Authorising needs the Twitter app or its web sign-in,
 * neither of which this machine has, so a request is answered as the kit answers when it cannot
 * authorise: a failure.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        callback.failure(new TwitterException("Twitter sign-in is not available on this device"));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
