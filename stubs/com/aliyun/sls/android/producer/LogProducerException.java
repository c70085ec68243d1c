/* Stand-in for Aliyun SLS's producer exception (see LogProducerConfig): a config the producer refuses. */
package com.aliyun.sls.android.producer;

public class LogProducerException extends Exception {
    public LogProducerException(String message) {
        super(message);
    }
}
