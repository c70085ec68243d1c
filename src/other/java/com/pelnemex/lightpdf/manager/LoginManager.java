/*
 * Keeps the signed-in user in memory and in a cached list file, and notifies its observers when
 * that user is saved or cleared. The single instance is built on the first getInstance call, when
 * the constructor loads the cache and takes its first entry as the current user. Each save
 * replaces the list with that one entry and writes it back.
 */
package com.pelnemex.lightpdf.manager;

import android.content.Context;

import com.pelnemex.common.storage.SerializeUtil;
import com.pelnemex.lightpdf.GlobalApplication;
import com.pelnemex.lightpdf.bean.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class LoginManager extends Observable {
    private String TAG = LoginManager.class.getSimpleName();

    private Context mContext;

    private List<UserInfo> mCacheList = new ArrayList<>();

    private UserInfo mUserInfo = null;

    private final String USER_INFO_CACHE_NAME = "UserInfo.cache";

    public static LoginManager getInstance() {
        return Instance.INSTANCE;
    }

    private static class Instance {
        public static final LoginManager INSTANCE = new LoginManager();
    }

    private LoginManager() {
        initData();
    }

    private void initData() {
        mContext = GlobalApplication.getContext();
        List userInfos = SerializeUtil.readList(mContext, USER_INFO_CACHE_NAME);
        if (userInfos != null && userInfos.size() > 0) {
            mCacheList.addAll(userInfos);
            mUserInfo = (UserInfo) userInfos.get(0);
        }
    }

    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    public boolean isLogon() {
        // A wrapper without a nested User, as after a parse that lacked the user object, does not
        // count as logged in.
        return mUserInfo != null && mUserInfo.getUserInfo() != null;
    }

    public void saveUserInfo(String data) {
        UserInfo userInfo = UserInfo.parse2Bean(data);
        // A parse failure gives null, which stores nothing but still notifies observers.
        saveUserInfo(userInfo, true);
    }

    public void saveUserInfo(UserInfo userInfo, boolean shouldNotify) {
        if (userInfo != null) {
            mCacheList.clear();
            mCacheList.add(userInfo);
            mUserInfo = userInfo;
            saveUserInfoList();
        }

        if (shouldNotify) {
            // setChanged is required before notifyObservers; without it, Observable notifies no
            // one.
            setChanged();
            notifyObservers();
        }
    }

    public void clearUserInfo() {
        mCacheList.clear();
        mUserInfo = null;
        saveUserInfoList();

        setChanged();
        notifyObservers();
    }

    private boolean saveUserInfoList() {
        return SerializeUtil.saveList(mContext, mCacheList, USER_INFO_CACHE_NAME);
    }

}
