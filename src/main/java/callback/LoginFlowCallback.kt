package callback

/** Told when the login flow opens its first screen (onBegin) and when that screen is up (onComplete). */
interface LoginFlowCallback {
    fun onBegin()
    fun onComplete()
}
