/*
 * Stateless helpers that build request headers and parameters. The map helpers change the map they
 * receive and return that same map, so calls can be chained. toJson and fillJson copy string pairs
 * into a Gson JsonObject as string properties.
 */
package app.params

import endpoint.EndpointConfig
import com.pelnemex.common.LocalEnvUtil
import com.google.gson.JsonObject
import app.context.AppContextHolder
import payment.util.RegionUtil

object RequestParams {

    fun addJsonContentType(params: MutableMap<String, String>): MutableMap<String, String> {
        params["Content-Type"] = "application/json"
        return params
    }

    fun addCommonParams(params: MutableMap<String, String>): MutableMap<String, String> {
        params["product_id"] = AppContextHolder.getInstance().getProductId()
        // An empty language falls back to "en".
        params["language"] = LocalEnvUtil.getLanguage().ifEmpty { "en" }
        params["region"] = RegionUtil.getRegion()
        return params
    }

    /**
     * A null map gives an empty object. When fillJson adds a key the object already has, the new
     * value replaces the old one.
     */
    fun toJson(params: Map<String, String>?): JsonObject {
        val json = JsonObject()
        params?.forEach { (k, v) ->
            json.addProperty(k, v)
        }
        return json
    }

    fun fillJson(json: JsonObject, params: Map<String, String>?) {
        params?.forEach { (k, v) ->
            json.addProperty(k, v)
        }
    }

    fun addAuthorization(params: MutableMap<String, String>, token: String?): MutableMap<String, String> {
        // A null or empty token leaves the map without an Authorization entry.
        if (token.isNullOrEmpty()) {
            return params
        }
        params["Authorization"] = EndpointConfig.addBearer(token)
        return params
    }
}
