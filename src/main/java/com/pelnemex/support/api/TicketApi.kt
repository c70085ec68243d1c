package com.pelnemex.support.api

class TicketApi {
    /**
     * Types are identified by the explicit value 1 to 9, not by ordinal.
     */
    enum class TicketType(val value: Int) {
        PURCHASE_SECURITY(1), // 购买相关/账号安全
        REGISTRATION_ACTIVATION(2), // 注册激活
        SOFTWARE_USAGE(3), // 软件使用
        TECHNOLOGY_CONSULTING(4), // 技术咨询
        REFUND(5), // 软件退款
        ADVICE_CONSULTATION(6), // 意见建议
        BUSINESS_COOPERATION(7), // 业务合作 企业用户
        OTHER(8), // 其他
        BATCH_AUTHORIZATION(9) // 企业批量权限分配 企业用户
    }
}
