package endpoint;

/**
 * The account, payment and support server. The system property app.endpoint points the app
 * at another server, such as one on this machine; it is read on each request.
 */
public class EndpointConfig {
    public static final String ENDPOINT = "https://gateway.example";

    public static String getEndpoint() {
        return System.getProperty("app.endpoint", ENDPOINT);
    }

    /** The value of an Authorization header for the token. */
    public static String addBearer(String token) {
        return "Bearer " + token;
    }
}
