/*
 * Stand-in for the identity server that LoginFragment signs in against (the real one can't be had
 * here). It serves the three URLs of strings.xml on this machine, with users given to it:
 *   /api/sendcode   username, password, authType 0 (SMS) or 1 (e-mail) or none (it picks SMS):
 *                   makes a new one-time code, "sends" it by printing it, answers {"sentVia": n}
 *   /api/verify     username, password: 200 when they match a user
 *   /connect/token  client_id=client, client_secret=secret, and grant_type=password with
 *                   username and the pending code, or grant_type=refresh_token with a refresh
 *                   token it issued: answers new tokens
 * Anything else gets a 4xx. Run it alone:
 *   java stubs/identity/IdentityServer.java 5000 anna@example.com:secret1 ...
 */
package identity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IdentityServer {
    public static final int SMS = 0, EMAIL = 1;

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> pendingCodes = new ConcurrentHashMap<>();
    private final Map<String, Integer> channels = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();

    public IdentityServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/sendcode", exchange -> handle(exchange, this::sendCode));
        server.createContext("/api/verify", exchange -> handle(exchange, this::verify));
        server.createContext("/connect/token", exchange -> handle(exchange, this::token));
    }

    public void addUser(String email, String password) {
        passwords.put(email, password);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The code last sent to the user and not yet used, or null. */
    public String pendingCode(String email) {
        return pendingCodes.get(email);
    }

    /** The channel (SMS or EMAIL) the user's last code went by, or null. */
    public Integer sentVia(String email) {
        return channels.get(email);
    }

    /** The user an access token was issued to, or null. */
    public String userOf(String accessToken) {
        return accessTokens.get(accessToken);
    }

    public String issueRefreshToken(String email) {
        String token = newToken();
        refreshTokens.put(token, email);
        return token;
    }

    private String issueAccessToken(String email) {
        String token = newToken();
        accessTokens.put(token, email);
        return token;
    }

    private boolean knows(String email, String password) {
        return email != null && password != null && password.equals(passwords.get(email));
    }

    private Reply sendCode(Map<String, String> form) {
        String email = form.get("username");
        if (!knows(email, form.get("password")))
            return new Reply(401, "{\"error\":\"invalid_credentials\"}");
        String authType = form.get("authType");
        int channel;
        if (authType == null)
            channel = SMS;
        else if (authType.equals("0") || authType.equals("1"))
            channel = Integer.parseInt(authType);
        else
            return new Reply(400, "{\"error\":\"invalid_auth_type\"}");
        String code = String.format("%06d", random.nextInt(1000000));
        pendingCodes.put(email, code);
        channels.put(email, channel);
        System.out.println("Code for " + email + " by " + (channel == SMS ? "SMS" : "e-mail") + ": " + code);
        return new Reply(200, "{\"sentVia\":" + channel + "}");
    }

    private Reply verify(Map<String, String> form) {
        return knows(form.get("username"), form.get("password"))
                ? new Reply(200, "{}")
                : new Reply(401, "{\"error\":\"invalid_credentials\"}");
    }

    private Reply token(Map<String, String> form) {
        if (!"client".equals(form.get("client_id")) || !"secret".equals(form.get("client_secret")))
            return new Reply(401, "{\"error\":\"invalid_client\"}");
        String grant = form.get("grant_type");
        if ("password".equals(grant)) {
            String email = form.get("username");
            String code = form.get("code");
            if (email == null || code == null || !pendingCodes.remove(email, code))
                return new Reply(400, "{\"error\":\"invalid_grant\"}");
            return new Reply(200, "{\"access_token\":\"" + issueAccessToken(email)
                    + "\",\"refresh_token\":\"" + issueRefreshToken(email) + "\"}");
        }
        if ("refresh_token".equals(grant)) {
            String token = form.get("refresh_token");
            String email = token == null ? null : refreshTokens.get(token);
            if (email == null)
                return new Reply(400, "{\"error\":\"invalid_grant\"}");
            return new Reply(200, "{\"access_token\":\"" + issueAccessToken(email) + "\"}");
        }
        return new Reply(400, "{\"error\":\"unsupported_grant_type\"}");
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private interface Handler {
        Reply answer(Map<String, String> form);
    }

    private static final class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private void handle(HttpExchange exchange, Handler handler) throws IOException {
        Reply reply = "POST".equals(exchange.getRequestMethod())
                ? handler.answer(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)))
                : new Reply(405, "{\"error\":\"method_not_allowed\"}");
        byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    public static void main(String[] args) throws IOException {
        IdentityServer server = new IdentityServer(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            int colon = args[i].indexOf(':');
            server.addUser(args[i].substring(0, colon), args[i].substring(colon + 1));
        }
        server.start();
        System.out.println("Identity stand-in on http://localhost:" + args[0] + "/");
    }
}
