/*
 * Picks the region code: "cn" for mainland distributions, otherwise the device country, with "cn"
 * or a missing country mapped to "us".
 */
package payment.util

import com.pelnemex.common.LocalEnvUtil
import com.pelnemex.common.business.api.AppConfig

/**
 * 获得区域代码
 */
object RegionUtil {

    @JvmStatic
    fun getRegion(): String {
        return if (AppConfig.distribution().isMainland()) {
            "cn"
        } else {
            val country = LocalEnvUtil.getCountry()
            if ("cn" == country || country.isNullOrEmpty()) {
                "us"
            } else {
                country
            }
        }
    }
}
