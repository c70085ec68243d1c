/* Stand-in for Aliyun SLS's producer result (see LogProducerConfig): the results the stand-in gives. */
package com.aliyun.sls.android.producer;

public enum LogProducerResult {
    LOG_PRODUCER_OK(0),
    LOG_PRODUCER_WRITE_ERROR(2);

    final int code;

    LogProducerResult(int code) {
        this.code = code;
    }

    public boolean isLogProducerResultOk() {
        return this == LOG_PRODUCER_OK;
    }
}
