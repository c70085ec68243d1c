package host;

import endpoint.EndpointConfig;

/** The VIP server: the same gateway as the account server, and the same setting moves it. */
public class HostConfig {
    public static String getHostUrl() {
        return EndpointConfig.getEndpoint();
    }
}
