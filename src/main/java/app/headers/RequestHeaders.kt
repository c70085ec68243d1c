/*
 * Fills caller-supplied string maps with request parameters: product and client fields, OS and
 * device details, and a bearer Authorization entry. Each method writes into the given map,
 * overwriting any existing keys, and returns that same map so calls can be chained.
 */
package app.headers

import android.os.Build
import endpoint.EndpointConfig
import app.startup.AppInitializer
import com.pelnemex.common.DeviceUtil
import com.pelnemex.common.LocalEnvUtil

object RequestHeaders {

    // Device details are read once, when the object is first used
    private val osName: String = Build.BRAND
    private val osVersion: String = Build.VERSION.RELEASE
    /**
     * Reads the application context at first use, so AppInitializer must already be set up.
     */
    private val deviceHash: String = DeviceUtil.getNewDeviceId(AppInitializer.getContext())

    fun addCommonParams(data: MutableMap<String, String>): MutableMap<String, String> {
        data["product_id"] = AppInitializer.getInstance().proId
        // An empty language string falls back to "en".
        data["language"] = LocalEnvUtil.getLanguage().ifEmpty { "en" }
        data["cli_os"] = "android"
        data["app_type"] = AppInitializer.getInstance().appType
        return data
    }

    fun addOsInfo(data: MutableMap<String, String>): MutableMap<String, String> {

        // Blank values are skipped, so no key is added with a blank value.
        if (osName.isNotBlank()) {
            data["os_name"] = osName
        }
        if (osVersion.isNotBlank()) {
            data["os_version"] = osVersion
        }
        if (deviceHash.isNotBlank()) {
            data["device_hash"] = deviceHash
        }
        return data
    }

    fun addAuthorization(data: MutableMap<String, String>, token: String?): MutableMap<String, String> {

        // A null or empty token leaves the map unchanged.
        if (!token.isNullOrEmpty()) {

            data["Authorization"] = EndpointConfig.addBearer(token)
        }

        return data
    }
}
