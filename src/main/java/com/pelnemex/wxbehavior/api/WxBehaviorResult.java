package com.pelnemex.wxbehavior.api;

/** The result of sending behaviour logs, by the SLS producer's result code. */
public enum WxBehaviorResult {
    OK(0),
    INVALID(1),
    WRITE_ERROR(2),
    DROP_ERROR(3),
    SEND_NETWORK_ERROR(4),
    SEND_QUOTA_ERROR(5),
    SEND_UNAUTHORIZED(6),
    SEND_SERVER_ERROR(7),
    SEND_DISCARD_ERROR(8),
    SEND_TIME_ERROR(9),
    SEND_EXIT_BUFFERED(10),
    PARAMETERS_INVALID(11),
    PERSISTENT_ERROR(99),
    UNKNOWN(-1);

    private final int code;

    WxBehaviorResult(int code) {
        this.code = code;
    }

    /** The result of the code, or UNKNOWN for a code the producer does not name. */
    public static WxBehaviorResult fromInt(int code) {
        for (WxBehaviorResult result : values()) {
            if (result.code == code) return result;
        }
        return UNKNOWN;
    }
}
