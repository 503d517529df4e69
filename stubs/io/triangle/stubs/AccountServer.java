/*
 * Stand-in for the vendor's account server, which can't be had here: a small HTTP server on
 * 127.0.0.1 (JDK com.sun.net.httpserver) that answers GET /api/accounts/Credentials/{applicationId}
 * for the accounts and applications that a run registers. It checks the request's HMAC-SHA256
 * signature as RequestSigner makes it (a request without its date is refused), makes an RSA key
 * pair per application and never grants a licence: every Has...Feature flag it answers is false.
 */
package io.triangle.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountServer {

    private static final class Application {
        String accountId;
        String[] fields;
        KeyPair keyPair;
    }

    private final HttpServer server;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Application> applications = new ConcurrentHashMap<>();

    public AccountServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/accounts/Credentials/", this::credentials);
        server.start();
    }

    /** The base that the system property triangle.api takes. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Registers an account with its application, and gives back the private key of the
     * application's new RSA key pair.
     */
    public PrivateKey register(String accountId, String accountToken, String applicationId, String packageName,
                               String acceptorId, String elementAccountId, String elementAccountToken,
                               String elementApplicationId) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        Application application = new Application();
        application.accountId = accountId;
        application.fields = new String[]{packageName, acceptorId, elementAccountId, elementAccountToken, elementApplicationId};
        application.keyPair = generator.generateKeyPair();
        tokens.put(accountId, accountToken);
        applications.put(applicationId, application);
        return application.keyPair.getPrivate();
    }

    private void credentials(HttpExchange exchange) throws IOException {
        String uri = exchange.getRequestURI().toString();
        String authorization = exchange.getRequestHeaders().getFirst("x-triangle-authorization");
        String[] parts = authorization == null ? new String[0] : authorization.split(":", 2);
        String token = parts.length == 2 ? tokens.get(parts[0]) : null;
        String date = exchange.getRequestHeaders().getFirst("x-triangle-date");
        Application application = applications.get(uri.substring(uri.lastIndexOf('/') + 1));

        int status = 200;
        String body = "";
        try {
            if (token == null || date == null || date.isEmpty() || !sign(token, exchange, uri, date).equals(parts[1])) {
                status = 401;
            } else if (application == null || !application.accountId.equals(parts[0])) {
                status = 404;
            } else {
                body = answer(application);
            }
        } catch (GeneralSecurityException | JSONException e) {
            status = 500;
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Signs the lines that RequestSigner signs: method, last path segment, date, content type. */
    private static String sign(String token, HttpExchange exchange, String uri, String date) throws GeneralSecurityException {
        StringBuilder lines = new StringBuilder(exchange.getRequestMethod())
                .append("\r\n").append(uri.substring(uri.lastIndexOf('/') + 1))
                .append("\r\n").append(date);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null) {
            lines.append("\r\n").append(contentType);
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(token.getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(lines.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static String answer(Application application) throws JSONException {
        RSAPublicKey publicKey = (RSAPublicKey) application.keyPair.getPublic();
        RSAPrivateKey privateKey = (RSAPrivateKey) application.keyPair.getPrivate();
        return new JSONObject()
                .put("Exponent", unsigned(publicKey.getPublicExponent()))
                .put("Modulus", unsigned(publicKey.getModulus()))
                .put("D", unsigned(privateKey.getPrivateExponent()))
                .put("ApplicationPlatformName", application.fields[0])
                .put("ElementAcceptorId", application.fields[1])
                .put("ElementAccountId", application.fields[2])
                .put("ElementAccountToken", application.fields[3])
                .put("ElementApplicationId", application.fields[4])
                .put("HasEMVFeature", false)
                .put("HasMagneticStripeFeature", false)
                .put("HasWhiteLabelFeature", false)
                .put("HasSecurityFeature", false)
                .toString();
    }

    /** Base64 of the number's unsigned big-endian bytes. */
    private static String unsigned(BigInteger number) {
        byte[] bytes = number.toByteArray();
        if (bytes[0] == 0 && bytes.length > 1) {
            bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        return Base64.getEncoder().encodeToString(bytes);
    }
}
