package com.pelnemex.payment.bean

/**
 * The discount the server applied to an order; the app reads none of its fields.
 */
class Discount
