// Stands in for the Meridian API (apps, nearby apps, SSO configuration, pages, password login, analytics,
// location sharing) and for an organization's OpenID Connect provider (authorize, token, userinfo), which
// cannot be reached here. Every answer is computed from the data file the server is started with and from
// the request. Only the JDK is used (com.sun.net.httpserver), so it runs as a plain `java` main and inside
// a Robolectric test JVM alike.
//
// Data file (see stubs/example-data.json): {"app_id", "editor_tokens":[..], "nearby_radius_km",
// "token_lifetime_s", "apps":[AppEntry..], "pages":{locationId:[Page..]}, "sso":[SsoInfo (+ optional
// "app_ids")..], "users":[{"sub","name","email","picture","password"}..]}. "{base}" and "{https_base}" in
// it become this server's http://127.0.0.1:PORT and https://127.0.0.1:PORT2 roots.
//
// Every endpoint is served on both roots. Under /api/ ("Authorization: Token T" with T an editor token the
// data lists or a user access token issued here, unless noted): GET locations/{id}?app_id,
// GET locations/{id}/pages/{pageId}, GET apps/{appId}/nearby?lat&lng, GET sso?app_id&multi_location,
// POST sso/exchange, POST analytics/token, POST locationsharing/users, PUT locationsharing/users/{key},
// POST locationsharing/users/{key}/photo; without the editor token: POST login, POST analytics/events
// (Bearer analytics token), GET analytics/events, GET locationsharing/photos/{key}.jpg.
// Provider: GET /sso/authorize, POST /sso/token, GET /sso/userinfo (Bearer); GET /avatars/{sub}.jpg.
package com.valrorio.meridian.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.*;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;
import javax.net.ssl.*;

public final class ApiServer implements HttpHandler {

    private static final String HOST = "127.0.0.1";
    private static final String STORE_PASSWORD = "stand-in";
    private static final double EARTH_RADIUS_KM = 6371.0;

    /** One sign-in: who, for which client, and what the authorization request asked for. */
    private record Grant(Map<String, Object> user, String clientId, String redirectUri, String nonce,
                         String codeChallenge, String challengeMethod) {
    }

    private static final class Request {
        final String method;
        final String path;
        final Map<String, String> query;
        final String authorization;
        final byte[] body;

        Request(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod().toUpperCase();
            path = ex.getRequestURI().getPath();
            query = parseForm(ex.getRequestURI().getRawQuery());
            authorization = ex.getRequestHeaders().getFirst("Authorization");
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
        }

        Map<String, Object> json() {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? new LinkedHashMap<String, Object>() : Json.parseObject(text);
        }

        /** The credential after "Token " or "Bearer " in the Authorization header, else null. */
        String credential(String scheme) {
            if (authorization == null || !authorization.regionMatches(true, 0, scheme + " ", 0, scheme.length() + 1)) {
                return null;
            }
            return authorization.substring(scheme.length() + 1).trim();
        }
    }

    private record Reply(int status, String type, byte[] body, Map<String, String> headers) {
        Reply(int status, String type, byte[] body) {
            this(status, type, body, new LinkedHashMap<String, String>());
        }
    }

    private final Map<String, Object> data;
    private final HttpServer http;
    private final HttpsServer https;
    private final String root;
    private final String secureRoot;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private volatile PrintStream log;

    private final Map<String, Grant> codes = new HashMap<>();
    private final Map<String, Grant> accessTokens = new HashMap<>();
    private final Map<String, Grant> refreshTokens = new HashMap<>();
    private final Map<String, Grant> idTokens = new HashMap<>();
    private final Map<String, Long> expiry = new HashMap<>();
    private final Map<String, Map<String, Object>> sharingUsers = new LinkedHashMap<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private final Map<String, Map<String, Object>> analyticsTokens = new HashMap<>();
    private final List<Object> events = new ArrayList<>();

    /** Starts a server on a free port of 127.0.0.1 serving the data file's content. */
    public static ApiServer start(File dataFile) throws IOException {
        return start(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
    }

    /** Starts a server on a free port of 127.0.0.1 serving the given data (same format as the data file). */
    public static ApiServer start(String dataJson) throws IOException {
        return new ApiServer(dataJson);
    }

    private ApiServer(String dataJson) throws IOException {
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "api-server");
                t.setDaemon(true);
                return t;
            }
        });
        InetAddress loopback = InetAddress.getByName(HOST);
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        root = "http://" + HOST + ":" + http.getAddress().getPort();

        // AppAuth's default connection builder accepts only https, so the token endpoint is also
        // served over TLS with a certificate made for 127.0.0.1 at start (see installTrust()).
        HttpsServer secure = null;
        try {
            HttpsConfigurator configurator = new HttpsConfigurator(tls());
            secure = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
            secure.setHttpsConfigurator(configurator);
        } catch (Exception ex) {
            System.err.println("ApiServer: no https listener (" + ex + "); {https_base} falls back to http");
        }
        https = secure;
        secureRoot = https != null ? "https://" + HOST + ":" + https.getAddress().getPort() : root;

        try {
            data = Json.parseObject(dataJson.replace("{https_base}", secureRoot).replace("{base}", root));
        } catch (IllegalArgumentException ex) {
            stopListeners();
            throw new IOException("Bad data file: " + ex.getMessage(), ex);
        }
        http.createContext("/", this);
        http.setExecutor(executor);
        http.start();
        if (https != null) {
            https.createContext("/", this);
            https.setExecutor(executor);
            https.start();
        }
    }

    /** "http://127.0.0.1:PORT/api/": the API base URI the app is pointed at. */
    public String getBaseUri() {
        return root + "/api/";
    }

    /** "https://127.0.0.1:PORT2/api/" (the same endpoints over TLS), or the http one when TLS is unavailable. */
    public String getSecureBaseUri() {
        return secureRoot + "/api/";
    }

    /** The TLS context whose trust store holds this server's certificate (null without TLS). */
    public SSLContext getSslContext() {
        return https != null ? sharedTls : null;
    }

    /** Makes HttpsURLConnection in this JVM trust this server (and only it) by default. */
    public void installTrust() {
        if (https != null) {
            HttpsURLConnection.setDefaultSSLSocketFactory(sharedTls.getSocketFactory());
        }
    }

    /** Logs one line per request to the given stream (null: silent, the default). */
    public ApiServer logTo(PrintStream out) {
        log = out;
        return this;
    }

    public void stop() {
        stopListeners();
        executor.shutdownNow();
    }

    private void stopListeners() {
        http.stop(0);
        if (https != null) {
            https.stop(0);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java com.valrorio.meridian.server.ApiServer DATA_FILE.json");
            System.exit(2);
        }
        final ApiServer server = start(new File(args[0]));
        System.out.println(server.getBaseUri());
        String trust = "";
        if (server.https != null) {
            // Another JVM (the app's) can trust this server with this store: PKCS12, password STORE_PASSWORD.
            File file = File.createTempFile("api-server-trust", ".p12");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                sharedStore.store(out, STORE_PASSWORD.toCharArray());
            } catch (Exception ex) {
                throw new IOException(ex);
            }
            trust = " (trust store " + file + ", PKCS12, password " + STORE_PASSWORD + ")";
        }
        System.out.println("https: " + server.getSecureBaseUri() + trust);
        server.logTo(System.out);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                server.stop();
            }
        });
    }

    // ---------------------------------------------------------------- dispatch

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Request request = new Request(ex);
            synchronized (this) {
                reply = route(request);
            }
        } catch (IllegalArgumentException e) {
            reply = error(400, e.getMessage());
        } catch (Exception e) {
            reply = error(500, String.valueOf(e));
        }
        PrintStream out = log;
        if (out != null) {
            out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status());
        }
        for (Map.Entry<String, String> h : reply.headers().entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        if (reply.type() != null) {
            ex.getResponseHeaders().set("Content-Type", reply.type());
        }
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.body());
        }
    }

    /** Every endpoint as "METHOD path", '*' standing for one path segment. */
    private static final String[] ROUTES = {
        "GET api/locations/*", "GET api/locations/*/pages/*", "GET api/apps/*/nearby", "GET api/sso",
        "POST api/sso/exchange", "POST api/analytics/token", "POST api/locationsharing/users",
        "PUT api/locationsharing/users/*", "POST api/locationsharing/users/*/photo",
        // These need no editor token: reached by absolute URL or with their own credentials.
        "POST api/login", "POST api/analytics/events", "GET api/analytics/events",
        "GET api/locationsharing/photos/*", "GET sso/authorize", "POST sso/token", "GET sso/userinfo",
        "GET avatars/*",
    };
    private static final int FIRST_OPEN_ROUTE = 9;

    private Reply route(Request r) throws IOException {
        String[] s = r.path.substring(1).split("/");
        int found = -1;
        boolean pathKnown = false;
        for (int i = 0; i < ROUTES.length && found < 0; i++) {
            String[] route = ROUTES[i].split(" ");
            String[] pattern = route[1].split("/");
            boolean same = pattern.length == s.length;
            for (int k = 0; same && k < s.length; k++) {
                same = pattern[k].equals("*") || pattern[k].equals(s[k]);
            }
            pathKnown |= same;
            found = same && route[0].equals(r.method) ? i : -1;
        }
        if (found < 0) {
            return pathKnown ? error(405, "Method not allowed") : error(404, "Not found");
        }
        if (found < FIRST_OPEN_ROUTE) {
            // An editor token the data lists, or a user access token issued here (a stored session's).
            String token = r.credential("Token");
            if (token == null || !(list(data.get("editor_tokens")).contains(token) || live(accessTokens, token) != null)) {
                return error(401, "Invalid token");
            }
        }
        switch (ROUTES[found]) {
            case "GET api/locations/*": return location(s[2], r.query.get("app_id"));
            case "GET api/locations/*/pages/*": return page(s[2], s[4]);
            case "GET api/apps/*/nearby": return nearby(s[2], r);
            case "GET api/sso": return ssoInfo(r);
            case "POST api/sso/exchange": return exchange(r);
            case "POST api/analytics/token": return analyticsToken(r);
            case "POST api/locationsharing/users": return createSharingUser(r);
            case "PUT api/locationsharing/users/*": return updateSharingUser(s[3], r);
            case "POST api/locationsharing/users/*/photo": return uploadPhoto(s[3], r);
            case "POST api/login": return login(r);
            case "POST api/analytics/events": return postEvents(r);
            case "GET api/analytics/events": return json(200, page(new ArrayList<Object>(events)));
            case "GET api/locationsharing/photos/*": return photo(s[3]);
            case "GET sso/authorize": return authorize(r);
            case "POST sso/token": return token(r);
            case "GET sso/userinfo": return userInfo(r);
            default: return avatar(s[1]);
        }
    }

    // ---------------------------------------------------------------- apps, pages, SSO info

    private Reply location(String locationId, String appId) {
        if (appId != null && !appId.equals(str(data, "app_id"))) {
            return error(404, "Unknown app " + appId);
        }
        for (Map<String, Object> app : apps()) {
            if (locationId.equals(str(obj(app.get("location")), "id"))) {
                return json(200, app);
            }
        }
        return error(404, "Unknown location " + locationId);
    }

    private Reply page(String locationId, String pageId) {
        Object pages = obj(data.get("pages")).get(locationId);
        for (Object page : list(pages)) {
            if (pageId.equals(str(obj(page), "id"))) {
                return json(200, page);
            }
        }
        return error(404, "Unknown page " + pageId + " of location " + locationId);
    }

    private Reply nearby(String appId, Request r) {
        if (!appId.equals(str(data, "app_id"))) {
            return error(404, "Unknown app " + appId);
        }
        final double lat = number(r.query.get("lat"), "lat");
        final double lng = number(r.query.get("lng"), "lng");
        double radiusKm = data.get("nearby_radius_km") instanceof Number
                ? ((Number) data.get("nearby_radius_km")).doubleValue() : 50.0;
        final Map<Object, Double> distances = new HashMap<>();
        List<Object> near = new ArrayList<>();
        for (Map<String, Object> app : apps()) {
            Map<String, Object> loc = obj(app.get("location"));
            if (loc.get("latitude") instanceof Number && loc.get("longitude") instanceof Number) {
                double d = distanceKm(lat, lng, ((Number) loc.get("latitude")).doubleValue(),
                        ((Number) loc.get("longitude")).doubleValue());
                if (d <= radiusKm) {
                    distances.put(app, d);
                    near.add(app);
                }
            }
        }
        Collections.sort(near, new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                return Double.compare(distances.get(a), distances.get(b));
            }
        });
        return json(200, page(near));
    }

    /** Great-circle (haversine) distance in kilometres. */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    /** SSO configurations for a whitelabel app id (multi_location=true) or a location id (false). */
    private Reply ssoInfo(Request r) {
        String id = r.query.get("app_id");
        boolean multi = "true".equalsIgnoreCase(r.query.get("multi_location"));
        boolean known = false;
        if (multi) {
            known = id != null && id.equals(str(data, "app_id"));
        } else {
            for (Map<String, Object> app : apps()) {
                known |= id != null && id.equals(str(obj(app.get("location")), "id"));
            }
        }
        if (!known) {
            return error(404, "Unknown " + (multi ? "app " : "location ") + id);
        }
        List<Object> results = new ArrayList<>();
        for (Object entry : list(data.get("sso"))) {
            Map<String, Object> info = new LinkedHashMap<>(obj(entry));
            Object appIds = info.remove("app_ids");
            if (appIds == null || list(appIds).contains(id)) {
                results.add(info);
            }
        }
        return json(200, page(results));
    }

    // ---------------------------------------------------------------- users, sign-in, tokens

    private Reply login(Request r) {
        Map<String, Object> body = r.json();
        String username = str(body, "username");
        String password = str(body, "password");
        for (Map<String, Object> user : users()) {
            boolean named = username != null && (username.equalsIgnoreCase(str(user, "email"))
                    || username.equals(str(user, "sub")));
            if (named && password != null && password.equals(str(user, "password"))) {
                return json(200, issueTokens(new Grant(user, null, null, null, null, null)));
            }
        }
        return json(401, map("error", "Invalid username/password"));
    }

    private Reply authorize(Request r) {
        Map<String, String> q = r.query;
        String clientId = q.get("client_id");
        String redirectUri = q.get("redirect_uri");
        if (ssoConfig(clientId) == null) {
            return json(400, map("error", "invalid_client", "error_description", "Unknown client " + clientId));
        }
        if (redirectUri == null || redirectUri.isEmpty()) {
            return json(400, map("error", "invalid_request", "error_description", "redirect_uri missing"));
        }
        StringBuilder location = new StringBuilder(redirectUri).append(redirectUri.contains("?") ? '&' : '?');
        List<Map<String, Object>> users = users();
        if (!"code".equals(q.get("response_type"))) {
            location.append("error=unsupported_response_type");
        } else if (users.isEmpty()) {
            location.append("error=access_denied");
        } else {
            Map<String, Object> user = users.get(0);
            for (Map<String, Object> candidate : users) {
                if (q.get("login_hint") != null && q.get("login_hint").equalsIgnoreCase(str(candidate, "email"))) {
                    user = candidate;
                }
            }
            String code = newToken();
            codes.put(code, new Grant(user, clientId, redirectUri, q.get("nonce"),
                    q.get("code_challenge"), q.get("code_challenge_method")));
            expiry.put(code, System.currentTimeMillis() + 600_000L);
            location.append("code=").append(encode(code));
        }
        if (q.get("state") != null) {
            location.append("&state=").append(encode(q.get("state")));
        }
        Reply reply = new Reply(302, null, new byte[0]);
        reply.headers().put("Location", location.toString());
        return reply;
    }

    private Reply token(Request r) {
        Map<String, String> form = parseForm(new String(r.body, StandardCharsets.UTF_8));
        String clientId = form.get("client_id");
        String basic = r.credential("Basic");
        if (basic != null) {
            String pair = new String(Base64.getDecoder().decode(basic), StandardCharsets.UTF_8);
            clientId = URLDecoder.decode(pair.substring(0, Math.max(0, pair.indexOf(':'))), StandardCharsets.UTF_8);
        }
        String grantType = form.get("grant_type");
        Grant grant;
        if ("authorization_code".equals(grantType)) {
            String code = form.get("code");
            grant = live(codes, code);
            codes.remove(code); // single use, whatever follows
            if (grant == null) {
                return tokenError("invalid_grant", "Unknown, used or expired code");
            }
            if (!grant.redirectUri().equals(form.get("redirect_uri"))) {
                return tokenError("invalid_grant", "redirect_uri does not match the authorization request");
            }
            if (grant.codeChallenge() != null && !grant.codeChallenge().equals(challengeOf(form.get("code_verifier"), grant.challengeMethod()))) {
                return tokenError("invalid_grant", "code_verifier does not match the code_challenge");
            }
        } else if ("refresh_token".equals(grantType)) {
            grant = live(refreshTokens, form.get("refresh_token"));
            if (grant == null) {
                return tokenError("invalid_grant", "Unknown or used refresh token");
            }
            refreshTokens.remove(form.get("refresh_token"));
        } else {
            return tokenError("unsupported_grant_type", "grant_type " + grantType + " is not supported");
        }
        if (grant.clientId() == null || !grant.clientId().equals(clientId)) {
            return tokenError("invalid_grant", "The grant was not issued to this client");
        }
        Map<String, Object> tokens = issueTokens(grant);
        String idToken = idToken(grant);
        idTokens.put(idToken, grant);
        expiry.put(idToken, System.currentTimeMillis() + lifetimeSeconds() * 1000L);
        tokens.put("id_token", idToken);
        return json(200, tokens);
    }

    private static String challengeOf(String verifier, String method) {
        if (verifier == null) {
            return null;
        }
        if ("plain".equals(method)) {
            return verifier;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private Reply tokenError(String error, String description) {
        return json(400, map("error", error, "error_description", description));
    }

    /** A new access token and refresh token for the grant's user, remembered with their expiry. */
    private Map<String, Object> issueTokens(Grant grant) {
        String access = newToken();
        String refresh = newToken();
        long now = System.currentTimeMillis();
        accessTokens.put(access, grant);
        expiry.put(access, now + lifetimeSeconds() * 1000L);
        refreshTokens.put(refresh, grant);
        expiry.put(refresh, now + 30L * 24 * 3600 * 1000);
        return map("access_token", access, "token_type", "Bearer", "expires_in", lifetimeSeconds(),
                "refresh_token", refresh);
    }

    /** An unsigned JWT ("alg":"none"): base64url header, base64url claims, empty signature. */
    private String idToken(Grant grant) {
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> claims = map("iss", root + "/sso", "sub", str(grant.user(), "sub"), "aud", grant.clientId(),
                "exp", now + lifetimeSeconds(), "iat", now);
        if (grant.nonce() != null) {
            claims.put("nonce", grant.nonce());
        }
        claims.put("name", str(grant.user(), "name"));
        claims.put("email", str(grant.user(), "email"));
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString(Json.write(map("alg", "none", "typ", "JWT")).getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(Json.write(claims).getBytes(StandardCharsets.UTF_8)) + ".";
    }

    private Reply userInfo(Request r) {
        Grant grant = live(accessTokens, r.credential("Bearer"));
        if (grant == null) {
            Reply reply = json(401, map("error", "invalid_token"));
            reply.headers().put("WWW-Authenticate", "Bearer error=\"invalid_token\"");
            return reply;
        }
        return json(200, profile(grant.user()));
    }

    private Reply exchange(Request r) {
        Grant grant = live(idTokens, str(r.json(), "id_token"));
        return grant == null ? json(401, map("error", "Invalid id_token")) : json(200, profile(grant.user()));
    }

    private Map<String, Object> profile(Map<String, Object> user) {
        String name = str(user, "name") == null ? "" : str(user, "name");
        int space = name.indexOf(' ');
        Map<String, Object> profile = map("sub", str(user, "sub"), "name", name,
                "given_name", user.containsKey("given_name") ? str(user, "given_name") : space < 0 ? name : name.substring(0, space),
                "family_name", user.containsKey("family_name") ? str(user, "family_name") : space < 0 ? "" : name.substring(space + 1),
                "email", str(user, "email"), "picture", str(user, "picture"));
        profile.put("links", user.containsKey("links") ? user.get("links") : new ArrayList<Object>());
        return profile;
    }

    /** A small JPEG in a colour taken from the user's sub, served as the profile picture. */
    private Reply avatar(String file) throws IOException {
        for (Map<String, Object> user : users()) {
            if (file.equals(str(user, "sub") + ".jpg")) {
                String sub = str(user, "sub");
                BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, 64, 64);
                g.setColor(new Color(sub.hashCode() & 0xffffff));
                g.fillOval(8, 8, 48, 48);
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, "jpg", out);
                return new Reply(200, "image/jpeg", out.toByteArray());
            }
        }
        return error(404, "Unknown user " + file);
    }

    // ---------------------------------------------------------------- analytics

    private Reply analyticsToken(Request r) {
        Map<String, Object> body = r.json();
        String locationId = str(body, "location_id");
        String orgId = str(body, "org_id");
        if (locationId == null && orgId == null) {
            return error(400, "location_id or org_id required");
        }
        boolean known = false;
        for (Map<String, Object> app : apps()) {
            known |= (locationId == null || locationId.equals(str(obj(app.get("location")), "id")))
                    && (orgId == null || orgId.equals(str(obj(app.get("organization")), "id")));
        }
        if (!known) {
            return error(404, "Unknown location " + locationId + " / organization " + orgId);
        }
        String token = newToken();
        analyticsTokens.put(token, map("location_id", locationId, "org_id", orgId));
        expiry.put(token, System.currentTimeMillis() + lifetimeSeconds() * 1000L);
        return json(200, map("access_token", token, "expires_in", lifetimeSeconds()));
    }

    /** A Keen batch {"collection":[event, ...], ...}: each event kept, answered per event. */
    private Reply postEvents(Request r) {
        String token = r.credential("Bearer");
        Map<String, Object> owner = live(analyticsTokens, token);
        if (owner == null) {
            return error(401, "Invalid analytics token");
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> batch : r.json().entrySet()) {
            List<Object> answers = new ArrayList<>();
            for (Object event : list(batch.getValue())) {
                if (event instanceof Map) {
                    events.add(map("collection", batch.getKey(), "location_id", owner.get("location_id"),
                            "org_id", owner.get("org_id"), "event", event));
                    answers.add(map("success", true));
                } else {
                    answers.add(map("success", false, "error", map("name", "InvalidEventError",
                            "description", "An event must be a JSON object")));
                }
            }
            result.put(batch.getKey(), answers);
        }
        return json(200, result);
    }

    // ---------------------------------------------------------------- location sharing

    private Reply createSharingUser(Request r) {
        Map<String, Object> body = r.json();
        String fullName = str(body, "full_name");
        String password = str(body, "password");
        if (fullName == null || fullName.isEmpty() || password == null || password.isEmpty()) {
            return error(400, "full_name and password are required");
        }
        String key = newToken().substring(0, 16);
        Map<String, Object> user = map("key", key, "full_name", fullName, "password", password, "photo_url", null);
        sharingUsers.put(key, user);
        return json(201, user);
    }

    private Reply updateSharingUser(String key, Request r) {
        Map<String, Object> user = sharingUsers.get(key);
        if (user == null) {
            return error(404, "Unknown user " + key);
        }
        Map<String, Object> body = r.json();
        if (!String.valueOf(user.get("password")).equals(str(body, "password"))) {
            return json(401, map("error", "Invalid username/password"));
        }
        String fullName = str(body, "full_name");
        if (fullName != null && !fullName.isEmpty()) {
            user.put("full_name", fullName);
        }
        return json(200, user);
    }

    private Reply uploadPhoto(String key, Request r) {
        Map<String, Object> user = sharingUsers.get(key);
        if (user == null) {
            return error(404, "Unknown user " + key);
        }
        if (r.body.length == 0) {
            return error(400, "Empty photo");
        }
        photos.put(key, r.body);
        user.put("photo_url", root + "/api/locationsharing/photos/" + key + ".jpg");
        return json(200, user);
    }

    private Reply photo(String name) {
        byte[] bytes = name.endsWith(".jpg") ? photos.get(name.substring(0, name.length() - 4)) : null;
        return bytes == null ? error(404, "No photo " + name) : new Reply(200, "image/jpeg", bytes);
    }

    // ---------------------------------------------------------------- helpers

    private List<Map<String, Object>> apps() {
        return objects(data.get("apps"));
    }

    private List<Map<String, Object>> users() {
        return objects(data.get("users"));
    }

    private static List<Map<String, Object>> objects(Object array) {
        List<Map<String, Object>> objects = new ArrayList<>();
        for (Object item : list(array)) {
            objects.add(obj(item));
        }
        return objects;
    }

    private Map<String, Object> ssoConfig(String clientId) {
        for (Object entry : list(data.get("sso"))) {
            if (clientId != null && clientId.equals(str(obj(entry), "client_id"))) {
                return obj(entry);
            }
        }
        return null;
    }

    private long lifetimeSeconds() {
        Object value = data.get("token_lifetime_s");
        return value instanceof Number ? ((Number) value).longValue() : 3600L;
    }

    /** The value issued under this token while it is unexpired, else null. */
    private <T> T live(Map<String, T> issued, String token) {
        if (token == null || !issued.containsKey(token)) {
            return null;
        }
        Long until = expiry.get(token);
        return until != null && until > System.currentTimeMillis() ? issued.get(token) : null;
    }

    private String newToken() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static Map<String, Object> page(List<Object> results) {
        return map("results", results, "next", null);
    }

    private static double number(String value, String name) {
        try {
            return Double.parseDouble(value);
        } catch (RuntimeException ex) {
            throw new IllegalArgumentException("Query parameter " + name + " must be a number");
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<String, Object>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) {
        return value instanceof List ? (List<Object>) value : new ArrayList<Object>();
    }

    private static String str(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? null : String.valueOf(value);
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String message) {
        return json(status, map("error", message));
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return values;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            values.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static KeyStore sharedStore;
    private static SSLContext sharedTls;

    /**
     * The TLS context of every server in this JVM, made once: a fresh EC key with a self-signed certificate
     * for 127.0.0.1 (built here in DER), which is also the context's only trusted certificate.
     */
    private static synchronized SSLContext tls() throws Exception {
        if (sharedTls != null) {
            return sharedTls;
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "SunEC");
        generator.initialize(256);
        KeyPair pair = generator.generateKeyPair();
        byte[] ecdsaSha256 = der(0x30, bytes(0x06, 0x08, 0x2A, 0x86, 0x48, 0xCE, 0x3D, 0x04, 0x03, 0x02));
        byte[] name = der(0x30, der(0x31, der(0x30, bytes(0x06, 0x03, 0x55, 0x04, 0x03),
                der(0x0C, HOST.getBytes(StandardCharsets.US_ASCII)))));
        SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        byte[] validity = der(0x30, der(0x17, utc.format(new Date(now - 86_400_000L)).getBytes(StandardCharsets.US_ASCII)),
                der(0x17, utc.format(new Date(now + 30 * 86_400_000L)).getBytes(StandardCharsets.US_ASCII)));
        byte[] subjectAltName = der(0xA3, der(0x30, der(0x30, bytes(0x06, 0x03, 0x55, 0x1D, 0x11),
                der(0x04, der(0x30, der(0x87, InetAddress.getByName(HOST).getAddress()))))));
        byte[] serial = new byte[8];
        new SecureRandom().nextBytes(serial);
        serial[0] = (byte) (serial[0] & 0x3f | 0x10);
        byte[] tbs = der(0x30, bytes(0xA0, 0x03, 0x02, 0x01, 0x02), der(0x02, serial), ecdsaSha256, name, validity,
                name, pair.getPublic().getEncoded(), subjectAltName);
        Signature signature = Signature.getInstance("SHA256withECDSA", "SunEC");
        signature.initSign(pair.getPrivate());
        signature.update(tbs);
        byte[] cert = der(0x30, tbs, ecdsaSha256, der(0x03, new byte[1], signature.sign()));
        Certificate certificate = CertificateFactory.getInstance("X.509", "SUN")
                .generateCertificate(new ByteArrayInputStream(cert));

        KeyStore store = KeyStore.getInstance("PKCS12", "SUN");
        store.load(null, null);
        store.setKeyEntry("server", pair.getPrivate(), STORE_PASSWORD.toCharArray(), new Certificate[]{certificate});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(store, STORE_PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(store);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        sharedStore = store;
        sharedTls = ctx;
        return ctx;
    }

    /** One DER element: tag, length, then the parts' bytes. */
    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            content.writeBytes(part);
        }
        int n = content.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (n >= 256) {
            out.writeBytes(bytes(0x82, n >> 8, n & 0xff));
        } else if (n >= 128) {
            out.writeBytes(bytes(0x81, n));
        } else {
            out.write(n);
        }
        out.writeBytes(content.toByteArray());
        return out.toByteArray();
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }
}
