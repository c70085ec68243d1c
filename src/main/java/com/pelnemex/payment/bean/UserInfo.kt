package com.pelnemex.payment.bean

/**
 * The buyer as the order query returns it; the app reads none of its fields.
 */
class UserInfo
