// Stand-in for Microsoft Graph and the Azure sign-in service, for tests and tries on this machine;
// not the real service.
package stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One loopback HTTP server that plays both services. Graph is under v1.0/ and beta/ (see Graph),
 * the sign-in service under {tenant}/oauth2/v2.0/token and .../authorize, and a managed-identity
 * endpoint under metadata/identity/oauth2/token. Every Graph call needs a token issued here.
 */
public final class GraphStub {

    static final ObjectMapper M = new ObjectMapper();
    static final int LIFETIME = 3600;

    /** What a token stands for: a user (delegated), or the application itself when userId is null. */
    record Token(String userId, String clientId, String scope, long expires) {
    }

    private final HttpServer server;
    private final ExecutorService pool;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final Map<String, Token> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Token> codes = new ConcurrentHashMap<>();
    private final byte[] metadata;
    private boolean log;
    final ObjectNode tenant;
    final String downloadKey = randomText();

    private GraphStub(int port, Path seed) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        tenant = (ObjectNode) M.readTree(Files.readAllBytes(seed));
        metadata = Files.readAllBytes(Path.of(System.getProperty("stubs.dir", "stubs"), "metadata.xml"));
        new Graph(this, null, "v1.0", new OData()).normalizeTenant();
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "graph-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on 127.0.0.1 (port 0: a free port) with the seed tenant; metadata.xml is read from stubs/ (setting stubs.dir). */
    public static GraphStub start(int port, Path seed) throws IOException {
        return new GraphStub(port, seed);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The root URL, ending in '/': Graph under v1.0/ and beta/, sign-in under {tenant}/. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** A delegated token for the tenant's signedInUser, issued without HTTP. */
    public String issueToken() {
        return issueToken(tenant.path("signedInUser").asText(null));
    }

    /** A delegated token for the given user, or an application token when the user is null. */
    public String issueToken(String userId) {
        return newToken(new Token(userId, tenant.path("apps").path(0).path("clientId").asText(), ".default", 0));
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Arguments: PORT [SEED]; runs in the foreground and logs each request. */
    public static void main(String[] args) throws Exception {
        GraphStub stub = start(Integer.parseInt(args[0]), Path.of(args.length > 1 ? args[1] : "stubs/tenant.json"));
        stub.log = true;
        System.out.println("Graph and sign-in stand-in listening on " + stub.baseUrl());
        Thread.currentThread().join();
    }

    // ---- answers ------------------------------------------------------------------------------

    static final class Reply {
        final int status;
        final byte[] body;
        final String type;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        static Reply json(int status, JsonNode node) {
            try {
                return new Reply(status, M.writeValueAsBytes(node), "application/json;odata.metadata=minimal;charset=utf-8");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        static Reply empty(int status) {
            return new Reply(status, null, null);
        }

        static Reply text(int status, String text, String type) {
            return new Reply(status, text.getBytes(StandardCharsets.UTF_8), type);
        }

        /** Graph's error shape: {"error":{"code":..,"message":..}}. */
        static Reply error(int status, String code, String message) {
            ObjectNode root = M.createObjectNode();
            root.putObject("error").put("code", code).put("message", message);
            return json(status, root);
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** An error answer, thrown from anywhere in request handling. */
    static final class GraphError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        GraphError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) {
        Reply reply;
        try {
            reply = route(ex);
        } catch (GraphError e) {
            reply = Reply.error(e.status, e.code, e.getMessage());
        } catch (IllegalArgumentException e) {
            reply = Reply.error(400, "BadRequest", e.getMessage());
        } catch (RuntimeException | IOException e) {
            reply = Reply.error(500, "InternalServerError", String.valueOf(e));
        }
        if (log) {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status);
        }
        try (ex) {
            reply.headers.forEach(ex.getResponseHeaders()::set);
            if (reply.type != null) {
                ex.getResponseHeaders().set("Content-Type", reply.type);
            }
            ex.sendResponseHeaders(reply.status, reply.body == null ? -1 : reply.body.length);
            if (reply.body != null) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } catch (IOException e) {
            // The client went away.
        }
    }

    private Reply route(HttpExchange ex) throws IOException {
        List<String> segs = new ArrayList<>();
        for (String s : ex.getRequestURI().getRawPath().split("/")) {
            if (!s.isEmpty()) {
                segs.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        String method = ex.getRequestMethod();
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        String first = segs.isEmpty() ? "" : segs.get(0);
        String rest = String.join("/", segs.subList(Math.min(1, segs.size()), segs.size())).toLowerCase();
        if (first.equals("v1.0") || first.equals("beta")) {
            return graph(ex, method, segs, body);
        }
        if (first.equals("_download") && segs.size() == 3 && downloadKey.equals(query.get("sig"))) {
            synchronized (this) {
                return new Graph(this, null, "v1.0", new OData()).content(segs.get(1), segs.get(2));
            }
        }
        if (first.equals("metadata") && rest.equals("identity/oauth2/token")) {
            return managedIdentity(ex, query);
        }
        if (rest.matches("oauth2/(v2\\.0/)?token") && method.equals("POST")) {
            return token(first, form(new String(body, StandardCharsets.UTF_8)), ex.getRequestHeaders().getFirst("Authorization"));
        }
        if (rest.matches("oauth2/(v2\\.0/)?authorize")) {
            return authorize(query);
        }
        throw new GraphError(404, "NotFound", "No resource at '" + ex.getRequestURI().getPath() + "'.");
    }

    private Reply graph(HttpExchange ex, String method, List<String> segs, byte[] body) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Any bearer string is looked up among the opaque random tokens this stub issued, and
        // every unknown one gets the invalid-audience message, whereas Microsoft Graph validates
        // signed JWT access tokens issued by the sign-in service.
        Token token = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? tokens.get(auth.substring(7).trim()) : null;
        if (token == null || token.expires() < System.currentTimeMillis()) {
            String why = auth == null ? "Access token is empty." : token == null ? "Access token validation failure. Invalid audience."
                    : "Lifetime validation failed, the token is expired.";
            return Reply.error(401, "InvalidAuthenticationToken", why).header("WWW-Authenticate", "Bearer");
        }
        // Schedules under an application token act for a user, whom the request must name.
        if (token.userId() == null && segs.stream().anyMatch(s -> s.equalsIgnoreCase("schedule"))
                && ex.getRequestHeaders().getFirst("MS-APP-ACTS-AS") == null) {
            return Reply.error(403, "Forbidden", "MS-APP-ACTS-AS header needs to be set for application context requests.");
        }
        if (segs.size() == 2 && segs.get(1).equals("$metadata")) {
            return new Reply(200, metadata, "application/xml;charset=utf-8");
        }
        JsonNode json = null;
        if (!new String(body, StandardCharsets.UTF_8).isBlank()) {
            try {
                json = M.readTree(body);
            } catch (IOException e) {
                throw new GraphError(400, "BadRequest", "Unable to read JSON request payload. Please ensure Content-Type header is set and payload is of valid JSON format.");
            }
        }
        String rawQuery = ex.getRequestURI().getRawQuery();
        synchronized (this) {
            return new Graph(this, token, segs.get(0), OData.parse(rawQuery)).handle(method, segs.subList(1, segs.size()), json,
                    ex.getRequestURI().getRawPath(), rawQuery);
        }
    }

    // ---- the sign-in part ---------------------------------------------------------------------

    private String randomText() {
        byte[] b = new byte[32];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private String newToken(Token t) {
        String s = randomText();
        // Access tokens here are random strings that live exactly LIFETIME seconds (one hour),
        // while the sign-in service issues JWT access tokens whose default lifetime varies around
        // that figure.
        tokens.put(s, new Token(t.userId(), t.clientId(), t.scope(), System.currentTimeMillis() + LIFETIME * 1000L));
        return s;
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static Map<String, String> form(String text) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    /** The sign-in service's error shape: {"error":..,"error_description":"AADSTSnnn: .."}. */
    private static Reply oauthError(int status, String error, String description) {
        return Reply.json(status, M.createObjectNode().put("error", error).put("error_description", description));
    }

    private JsonNode app(String clientId) {
        for (JsonNode a : tenant.path("apps")) {
            if (a.path("clientId").asText().equals(clientId)) {
                return a;
            }
        }
        return null;
    }

    private Reply token(String tenantName, Map<String, String> f, String authorization) {
        String clientId = f.get("client_id");
        String secret = f.get("client_secret");
        if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            clientId = URLDecoder.decode(pair[0], StandardCharsets.UTF_8);
            secret = pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : null;
        }
        String assertion = f.get("client_assertion");
        if (clientId == null && assertion != null) {
            clientId = jwtPart(assertion, 1).path("sub").asText(null);
        }
        JsonNode app = app(clientId);
        if (app == null) {
            return oauthError(400, "unauthorized_client", "AADSTS700016: Application with identifier '" + clientId
                    + "' was not found in the directory '" + tenantName + "'.");
        }
        // The client proves itself by a secret or a signed assertion; the code and refresh grants
        // also allow public clients that send neither, but never a wrong proof.
        String failure = assertion != null ? checkAssertion(app, assertion)
                : secret != null && !secret.equals(app.path("clientSecret").asText(null)) ? "AADSTS7000215: Invalid client secret provided." : null;
        if (failure != null) {
            return oauthError(401, "invalid_client", failure);
        }
        String grant = String.valueOf(f.get("grant_type"));
        Token who;
        if (grant.equals("client_credentials")) {
            if (assertion == null && secret == null) {
                return oauthError(401, "invalid_client", "AADSTS7000218: The request body must contain the following parameter: 'client_assertion' or 'client_secret'.");
            }
            // A client-credentials request that omits scope falls back to the Graph default scope
            // here, while the v2.0 token endpoint rejects such a request because it lacks the
            // scope parameter.
            who = new Token(null, clientId, f.getOrDefault("scope", "https://graph.microsoft.com/.default"), 0);
        } else if (grant.equals("authorization_code") || grant.equals("refresh_token")) {
            boolean code = grant.equals("authorization_code");
            String key = f.get(code ? "code" : "refresh_token");
            who = key == null ? null : code ? codes.remove(key) : refreshTokens.get(key);
            String redirect = f.get("redirect_uri");
            if (who == null || who.expires() < System.currentTimeMillis() || !who.clientId().equals(clientId)
                    || (code && redirect != null && !who.scope().startsWith(redirect + " "))) {
                return oauthError(400, "invalid_grant", "AADSTS70008: The provided authorization code or refresh token has expired or is not valid.");
            }
            if (code) {
                // Tokens from a redeemed code get Long.MAX_VALUE as their expiry, so the refresh
                // token stored from them never expires in this stub, unlike the sign-in service,
                // where refresh tokens have a limited lifetime.
                who = new Token(who.userId(), clientId, who.scope().substring(who.scope().indexOf(' ') + 1), Long.MAX_VALUE);
            }
        } else {
            return oauthError(400, "unsupported_grant_type", "AADSTS70003: The app requested an unsupported grant type '" + grant + "'.");
        }
        ObjectNode out = M.createObjectNode().put("token_type", "Bearer").put("scope", who.scope()).put("expires_in", LIFETIME)
                .put("ext_expires_in", LIFETIME).put("access_token", newToken(who));
        if (who.userId() != null) {
            String refresh = randomText();
            refreshTokens.put(refresh, who);
            out.put("refresh_token", refresh);
        }
        return Reply.json(200, out);
    }

    private static JsonNode jwtPart(String jwt, int index) {
        try {
            return M.readTree(Base64.getUrlDecoder().decode(jwt.split("\\.")[index]));
        } catch (IOException | RuntimeException e) {
            return M.createObjectNode();
        }
    }

    /** Checks an RS256 client assertion against the app's registered certificate; null when good. */
    private static String checkAssertion(JsonNode app, String jwt) {
        String[] parts = jwt.split("\\.");
        String client = app.path("clientId").asText();
        JsonNode claims = jwtPart(jwt, 1);
        try {
            if (parts.length != 3 || !jwtPart(jwt, 0).path("alg").asText().equals("RS256") || !app.hasNonNull("certificate")) {
                return "AADSTS50027: JWT token is invalid or malformed, or no certificate is registered for the app.";
            }
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Base64.getMimeDecoder().decode(app.path("certificate").asText()))).getPublicKey());
            sig.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!sig.verify(Base64.getUrlDecoder().decode(parts[2]))) {
                return "AADSTS700027: Client assertion contains an invalid signature.";
            }
        } catch (Exception e) {
            return "AADSTS700027: Client assertion contains an invalid signature. " + e.getMessage();
        }
        // A missing iss or sub claim passes because it defaults to the client id, a missing exp
        // never expires, and aud, nbf and jti are not checked at all; the sign-in service requires
        // these claims in a client assertion.
        if (!claims.path("iss").asText(client).equals(client) || !claims.path("sub").asText(client).equals(client)) {
            return "AADSTS700021: Client assertion application identifier doesn't match 'client_id' parameter.";
        }
        return claims.path("exp").asLong(Long.MAX_VALUE / 1000) * 1000 < System.currentTimeMillis()
                ? "AADSTS700024: Client assertion is not within its valid time range." : null;
    }

    /** Signs in at once (login_hint names the user, else the tenant's signedInUser) and redirects with a code. */
    private Reply authorize(Map<String, String> p) {
        JsonNode app = app(p.get("client_id"));
        String redirect = p.get("redirect_uri");
        JsonNode allowed = app == null ? null : app.path("redirectUris");
        // When the app lists no redirectUris, any redirect_uri is accepted here, whereas the
        // sign-in service rejects a redirect URI that is not registered for the app.
        if (app == null || redirect == null || (allowed.size() > 0 && !allowed.toString().contains(M.valueToTree(redirect).toString()))) {
            return Reply.text(400, "AADSTS50011: Unknown client_id, or redirect_uri missing or not registered for the app.", "text/plain");
        }
        String user = tenant.path("signedInUser").asText();
        for (JsonNode u : tenant.path("users")) {
            if (u.path("userPrincipalName").asText().equalsIgnoreCase(p.getOrDefault("login_hint", ""))) {
                user = u.path("id").asText();
            }
        }
        String code = randomText();
        // The redirect URI travels in front of the scope, to be checked when the code is redeemed.
        codes.put(code, new Token(user, app.path("clientId").asText(), redirect + " " + p.getOrDefault("scope", "https://graph.microsoft.com/.default"),
                System.currentTimeMillis() + 600_000));
        String state = p.get("state");
        return Reply.empty(302).header("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + enc(code)
                + (state == null ? "" : "&state=" + enc(state)) + "&session_state=" + UUID.randomUUID());
    }

    /** The managed-identity token endpoint of a virtual machine: GET with header Metadata: true. */
    private Reply managedIdentity(HttpExchange ex, Map<String, String> p) {
        // Unlike the Azure instance metadata endpoint, which answers 400 when the api-version
        // query parameter is missing, this stub does not require api-version.
        if (!"true".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Metadata")) || p.get("resource") == null) {
            return oauthError(400, "invalid_request", "Required metadata header or resource parameter not specified");
        }
        String client = p.getOrDefault("client_id", "managed-identity");
        for (JsonNode a : tenant.path("apps")) {
            client = a.path("managedIdentity").asBoolean() && !p.containsKey("client_id") ? a.path("clientId").asText() : client;
        }
        long now = System.currentTimeMillis() / 1000;
        return Reply.json(200, M.createObjectNode().put("access_token", newToken(new Token(null, client, p.get("resource"), 0)))
                .put("client_id", client).put("expires_in", String.valueOf(LIFETIME)).put("expires_on", String.valueOf(now + LIFETIME))
                .put("not_before", String.valueOf(now)).put("resource", p.get("resource")).put("token_type", "Bearer"));
    }
}
