package testutil;

import org.junit.rules.ExternalResource;

import server.ApiServer;

/** Starts the API server stand-in for a test and points the app at it. */
public class ApiServerRule extends ExternalResource {
    public ApiServer server;

    @Override
    protected void before() throws Throwable {
        server = ApiServer.start();
        System.setProperty("lightpdf.endpoint", server.url());
    }

    @Override
    protected void after() {
        System.clearProperty("lightpdf.endpoint");
        server.stop();
    }
}
