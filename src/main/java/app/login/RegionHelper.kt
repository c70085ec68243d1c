/*
 * Picks a region code from the build's distribution and the local country.
 */
package app.login

import com.pelnemex.common.LocalEnvUtil
import com.pelnemex.common.business.api.AppConfig

object RegionHelper {
    /**
     * 获取地区代码。
     * 大陆版本返回 cn；其他版本返回本地国家代码，
     * 国家代码为空或为 cn 时返回 us。
     *
     * @return 地区代码
     */
    @JvmStatic
    fun getRegionCode(): String {
        val isMainland = AppConfig.distribution().isMainland

        if (isMainland) {
            return "cn"
        } else {
            val country = LocalEnvUtil.getCountry()
            // For example, "de" stays "de", while null, "" or "cn" become "us".
            return if (country.isNullOrEmpty() || country == "cn") {
                "us"
            } else {
                country
            }
        }
    }
}
