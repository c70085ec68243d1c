/*
 * Drives Facebook login through a lazily created singleton. Creating the instance registers one
 * callback with the Facebook LoginManager. doFacebookLogin clears any session and opens the login
 * screen. The host activity must forward its results to setOnActivityResult so the SDK can fire
 * that callback. On success, the token's user id and token go to FacebookAuthLogic, and every
 * outcome is reported to whatever listener AuthCallback holds at that moment.
 */
package com.pelnemex.auth.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.pelnemex.account.R;
import com.pelnemex.auth.callback.AuthCallback;
import com.pelnemex.auth.logic.FacebookAuthLogic;
import com.pelnemex.common.network.NetWorkUtil;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Arrays;

import okhttp3.Call;

public class FacebookLoginManager {
    private static final String TAG = FacebookLoginManager.class.getSimpleName();

    private static FacebookLoginManager sInstance = null;
    /**
     * Static and shared with the callback registered in initFacebook. setOnActivityResult must
     * pass results to this exact instance, or the registered callback never runs.
     */
    private static CallbackManager mFaceBookCallBack;

    private FacebookLoginManager() {
        initFacebook();
    }

    /**
     * Double-checked locking, so the constructor and its callback registration run once per
     * process.
     */
    public static FacebookLoginManager getInstance() {
        if (sInstance == null) {
            synchronized (FacebookLoginManager.class) {
                if (sInstance == null) {
                    sInstance = new FacebookLoginManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * context must be an Activity. The cast below throws ClassCastException for any other Context.
     */
    public void doFacebookLogin(Context context) {
        if (!NetWorkUtil.isNetConnect(context)) {
            Toast.makeText(context, context.getString(R.string.account_not_net), Toast.LENGTH_SHORT).show();
            return;
        }

        // Logging out first means each attempt starts without a cached session, so the login
        // screen is shown every time.
        LoginManager.getInstance().logOut();

        LoginManager.getInstance().logInWithReadPermissions((Activity) context, Arrays.asList("public_profile"));
    }

    private void initFacebook() {
        mFaceBookCallBack = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mFaceBookCallBack, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The listener is looked up when the result arrives, not when login starts. If
                // none is set, or loginResult is null, the result is dropped and onStart is never
                // called.
                AuthCallback.IAuthListener authListener = AuthCallback.getInstance().getAuthListener();
                if (authListener != null && loginResult != null) {
                    // onStart fires before the server request, so a listener sees start, then
                    // exactly one onSuccess or onFail from the StringCallback.
                    authListener.onStart();
                    FacebookAuthLogic.loginByFacebookAuth(loginResult.getAccessToken().getUserId(),
                            loginResult.getAccessToken().getToken(), new StringCallback() {
                                @Override
                                public void onError(Call call, Exception e, int id) {
                                    authListener.onFail("Facebook", e.toString());
                                }

                                @Override
                                public void onResponse(String response, int id) {
                                    authListener.onSuccess("Facebook", response);
                                }
                            });
                }
            }

            @Override
            public void onCancel() {
                AuthCallback.IAuthListener authListener = AuthCallback.getInstance().getAuthListener();
                if (authListener != null) {
                    // "-1" is the failure message a listener receives for a user cancel, which
                    // lets it be told apart from SDK and network errors.
                    authListener.onFail("Facebook", "-1");
                }
            }

            @Override
            public void onError(FacebookException exception) {
                AuthCallback.IAuthListener authListener = AuthCallback.getInstance().getAuthListener();
                if (authListener != null) {
                    authListener.onFail("Facebook", exception.toString());
                }
            }
        });
    }

    /**
     * Must be called from the host activity's onActivityResult. The null check covers calls made
     * before getInstance has created the callback manager.
     */
    public void setOnActivityResult(int requestCode, int resultCode, Intent data) {
        if(mFaceBookCallBack != null) {
            mFaceBookCallBack.onActivityResult(requestCode, resultCode, data);
        }
    }

}
