/* Stand-in for Aliyun SLS's producer callback (see LogProducerConfig): the result of each log sent. */
package com.aliyun.sls.android.producer;

public interface LogProducerCallback {
    void onCall(int resultCode, String errorMessage, String logBytes, int rawLength, int compressedLength);
}
