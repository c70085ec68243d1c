package userinfo

import com.dratalor.commondata.bean.BaseUserInfo

/** Loads the VIP data of a user who has just logged in, with the loader the app installs (AppInitializer.loadVip). */
object UserInfoLoader {
    private var vipLoader: ((BaseUserInfo, String) -> Boolean)? = null

    fun setVipLoader(loader: (BaseUserInfo, String) -> Boolean) {
        vipLoader = loader
    }

    /** Blocks while the loader fetches; false when no loader is installed or it failed. */
    fun loadVip(user: BaseUserInfo, callType: String): Boolean = vipLoader?.invoke(user, callType) ?: false
}
