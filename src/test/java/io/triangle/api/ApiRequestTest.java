/*
 * Checks ApiRequest's POST path end to end against a JDK HttpServer on a free loopback port. Its
 * /echo handler returns the request body with status 201, so one request shows both how the
 * parameters were form-encoded and that the status and body were recorded on the request.
 */
package io.triangle.api;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

public class ApiRequestTest {

    @Test
    public void postSendsParametersAsFormBodyAndRecordsTheAnswer() throws Exception {
        // Port 0 lets the OS pick a free port, which the URL below reads back through
        // getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(201, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.add(new BasicNameValuePair("name", "Jane Doe"));
            parameters.add(new BasicNameValuePair("amount", "1&2"));
            ApiRequest request = new ApiRequest();
            request.request("account", "token", ApiRequest.HttpMethod.POST,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/echo", new ArrayList<NameValuePair>(), parameters);

            assertEquals(201, request.statusCode);
            // The space becomes '+', the '&' inside a value becomes %26, and a bare '&' joins the
            // pairs; the trailing newline is part of responseBody as ApiRequest records it.
            assertEquals("name=Jane+Doe&amount=1%262\n", request.responseBody);
        } finally {
            server.stop(0);
        }
    }
}
