package app.login

object FlagStore {
    // overrideFlag 为 true 时，isMainlandChina 直接返回 enabledFlag。
    var overrideFlag: Boolean = false
    /**
     * Read only when overrideFlag is true.
     */
    var enabledFlag: Boolean = true
}
