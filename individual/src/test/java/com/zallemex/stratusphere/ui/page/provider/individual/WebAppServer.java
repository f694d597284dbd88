/*
 * Runs the shipped web application in Jetty, applying the given settings as system properties for
 * its lifetime, and gives tests the Spring context and a blocking HTTP client for plain and JSON
 * requests. The constructor starts the server, and stop shuts it down and clears the properties it
 * set.
 */
package com.zallemex.stratusphere.ui.page.provider.individual;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Test helper: the shipped web application (web.xml and applicationContext.xml) in a Jetty on a
 * free local port, started with the given settings as system properties.
 */
public class WebAppServer {
    /**
     * Port 0 makes Jetty take a free port; get reads the real port back from the first connector
     * on each call.
     */
    private final Server server = new Server(0);
    private final WebAppContext webapp = new WebAppContext();
    private final HttpClient client = HttpClient.newHttpClient();
    private final Map<String, String> settings;

    public WebAppServer(Map<String, String> settings) throws Exception {
        this.settings = settings;
        // Set before start so the context sees them at startup; stop clears the same keys.
        settings.forEach(System::setProperty);
        webapp.setContextPath("/");
        webapp.setResourceBase("src/main/webapp");
        // Loads classes through the test class path first, so the web app shares classes with the
        // test code and context beans can be fetched by type.
        webapp.setParentLoaderPriority(true);
        // A context that fails to start makes the constructor throw instead of leaving a server
        // that answers with errors.
        webapp.setThrowUnavailableOnStartupException(true);
        server.setHandler(webapp);
        server.start();
    }

    public WebApplicationContext context() {
        return WebApplicationContextUtils.getRequiredWebApplicationContext(webapp.getServletContext());
    }

    public HttpResponse<String> get(String pathAndQuery, String... headers) throws Exception {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + pathAndQuery));
        // Header names and values alternate in the array; an empty array is skipped, since
        // builder.headers needs pairs.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public JsonElement getJson(String pathAndQuery, String... headers) throws Exception {
        HttpResponse<String> response = get(pathAndQuery, headers);
        // Fails the calling test with the status and path rather than trying to parse an error
        // body.
        if (response.statusCode() != 200) {
            throw new AssertionError("HTTP " + response.statusCode() + " for " + pathAndQuery);
        }
        return JsonParser.parseString(response.body());
    }

    public void stop() throws Exception {
        server.stop();
        settings.keySet().forEach(System::clearProperty);
    }
}
