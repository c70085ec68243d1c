/*
 * Both values are fixed at construction and are only read through the getters.
 */
package config;

/** The access key the behaviour log is sent with. */
public class WxBehaviorCredentials {
    private final String accessKeyId;
    /**
     * Private with no setter; only its getter hands it out.
     */
    private final String accessKeySecret;

    public WxBehaviorCredentials(String accessKeyId, String accessKeySecret) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }
}
