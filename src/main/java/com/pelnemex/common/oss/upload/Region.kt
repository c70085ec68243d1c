package com.pelnemex.common.oss.upload

/**
 * 不同区域对应不同网关
 */
public enum class Region(public val gatewayUrl: String) {

    //国内
    MAINLAND("https://cn.gateway.example"),

    //海外
    OVERSEAS("https://global.gateway.example"),

    //国内测试
    MAINLAND_DEV("https://dev-cn.gateway.example"),

    //海外测试
    OVERSEAS_DEV("https://dev-global.gateway.example"),
}
