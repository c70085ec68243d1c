/*
 * Drives Google sign-in through a lazily created singleton. The constructor builds sign-in options
 * that request an ID token and email. doGoogleLogin signs out, then starts the sign-in activity
 * with a caller-chosen request code. setOnActivityResult must receive that same code as
 * selfRequestCode to handle the result. It then extracts the account, sends its id and ID token
 * through GoogleAuthLogic, and reports to the listener AuthCallback currently holds.
 */
package com.pelnemex.auth.manager;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.pelnemex.account.R;
import com.pelnemex.auth.callback.AuthCallback;
import com.pelnemex.auth.logic.GoogleAuthLogic;
import com.pelnemex.auth.util.Constant;
import com.pelnemex.common.network.NetWorkUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

public class GoogleLoginManager {
    private static final String TAG = GoogleLoginManager.class.getSimpleName();

    private static GoogleLoginManager sInstance = null;

    private GoogleLoginManager() {
        initGoogle();
    }

    /**
     * Double-checked locking, so initGoogle runs once through the constructor. Calling the public
     * initGoogle again rebuilds the options.
     */
    public static GoogleLoginManager getInstance() {
        if (sInstance == null) {
            synchronized (GoogleLoginManager.class) {
                if (sInstance == null) {
                    sInstance = new GoogleLoginManager();
                }
            }
        }
        return sInstance;
    }

    public static final int SELF_REQUEST_CODE = 100; // 这里需要和外面的 requestcode 保持一致，这样就不需要写两个对结果的处理了

    /**
     * Built in initGoogle and read by every doGoogleLogin call to create the sign-in client.
     */
    private GoogleSignInOptions gso;

    public void initGoogle() {
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(Constant.GOOGLE_APP_ID)
                .requestEmail()
                .build();
    }


    /**
     * requestCode is passed through to startActivityForResult. The same value must later be given
     * to setOnActivityResult as selfRequestCode.
     */
    public void doGoogleLogin(final Activity context, final int requestCode) {
        if (!NetWorkUtil.isNetConnect(context)) {
            Toast.makeText(context, context.getString(R.string.account_not_net), Toast.LENGTH_SHORT).show();
            return;
        }

        // Build a GoogleSignInClient with the options specified by gso.
        final GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(context, gso);

        // 先signout,确保每次处于未登录状态才去登录
        mGoogleSignInClient.signOut().addOnCompleteListener(context, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // onComplete runs whether signOut succeeded or failed, because the task result is
                // not checked, so sign-in always starts after the sign-out attempt ends.
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                context.startActivityForResult(signInIntent, requestCode);
            }
        });
    }

    /**
     * Results with any other request code are ignored. With no listener set, the method returns
     * before onStart, so nothing is reported.
     */
    public void setOnActivityResult(int requestCode, Intent data, int selfRequestCode) {
        if (requestCode == selfRequestCode) {
            final AuthCallback.IAuthListener listener = AuthCallback.getInstance().getAuthListener();
            if (listener == null) {
                return;
            }
            listener.onStart();
            // getResult throws ApiException when sign-in failed or was cancelled, which sends
            // control to the catch block.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount user = task.getResult(ApiException.class);
                if (user == null) {
                    // "-2" is the failure message for a null account, distinct from the numeric
                    // status codes sent on ApiException.
                    listener.onFail("Google", "-2");
                    return;
                }
                String token = user.getIdToken();
                String id = user.getId();
                String email = user.getEmail();
                // The server gets the account id and the ID token requested through GOOGLE_APP_ID.
                // The reply or error goes to the listener tagged "Google".
                GoogleAuthLogic.loginByGoogleAuth(id, token, new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        listener.onFail("Google", e.toString());
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        listener.onSuccess("Google", response);
                    }
                });
            } catch (ApiException e) {
                // The ApiException status code indicates the detailed failure reason.
                // Please refer to the GoogleSignInStatusCodes class reference for more information.
                e.printStackTrace();
                // The failure message is the status code as a string, so listeners must parse it
                // to tell failure reasons apart.
                listener.onFail("Google", String.valueOf(e.getStatusCode()));
            }
        }
    }

}
