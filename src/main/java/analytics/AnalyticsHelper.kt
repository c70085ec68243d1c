package analytics

import android.content.Context
import com.pelnemex.common.logger.Logger

/** Analytics, which start only once the user has agreed to the privacy terms. */
object AnalyticsHelper {
    @Volatile
    private var started = false

    @JvmStatic
    fun init(context: Context) {
        started = true
    }

    /** Records one event with its parameters; nothing is recorded before init. */
    @JvmStatic
    fun logEvent(name: String, params: Map<String, Any?>) {
        if (started) Logger.i("Analytics", "$name $params")
    }
}
