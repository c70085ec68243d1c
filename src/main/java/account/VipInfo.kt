/*
 * Holds VIP and license status that Gson reads from JSON, with each property bound to the
 * snake_case key in its JsonField annotation, so the Kotlin property names do not decide which key
 * is read.
 */
package account

import com.google.gson.annotations.SerializedName as JsonField

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor that Gson can use.
 * Any key missing from the JSON then keeps its default of 0 or an empty string. Time-like values
 * come in mixed forms: expireTime is text, expiredAt, candyExpiredAt and groupExpiredAt are Long,
 * and begin_activated_time is Int.
 */
data class VipInfo(
    @JsonField("allowed_device_count")
    val allowedDeviceCount: Int = 0,
    @JsonField("begin_activated_time")
    val begin_activated_time: Int = 0,
    @JsonField("device_id")
    val deviceId: Long = 0,
    @JsonField("durations")
    val durations: Long = 0,
    @JsonField("expire_time")
    val expireTime: String = "",
    @JsonField("expired_at")
    val expiredAt: Long = 0,
    @JsonField("has_buy_extend")
    val hasBuyExtend: Int = 0,
    @JsonField("has_present")
    val hasPresent: Int = 0,
    @JsonField("is_activated")
    val isActivated: Int = 0,
    @JsonField("is_lifetime")
    val isLifetime: Int = 0,
    @JsonField("license_type")
    val licenseType: String = "",
    @JsonField("period_type")
    val periodType: String = "",
    @JsonField("remain_days")
    val remainDays: Int = 0,
    @JsonField("will_expire")
    val willExpire: Int = 0,
    @JsonField("exist_trial")
    val existTrial: Int = 0,
    @JsonField("status")
    val status: Int = 0,
    @JsonField("max_devices")
    val maxDevices: Int = 0,
    @JsonField("quota")
    val quota: Long = 0,
    @JsonField("period")
    val period: Int = 0,
    @JsonField("coin")
    val coin: Int = 0,
    @JsonField("limit")
    val limit: Int = 0,
    @JsonField("candy")
    val candy: Int = 0,
    @JsonField("candy_expired_at")
    val candyExpiredAt: Long = 0,
    @JsonField("remained_seconds")
    val remainedSeconds: Long = 0,
    @JsonField("pending")
    val pending: Int = 0,
    @JsonField("group_expired_at")
    val groupExpiredAt: Long = 0,
    @JsonField("is_tried")
    val isTried: Int = 0,
)
