// Stands in for the Meridian API (apps, nearby apps, SSO info, pages, login, analytics, location sharing) and an
// organization's OpenID Connect provider (authorize, token, userinfo), answering from the request and the data file
// (stubs/example-data.json; "{base}"/"{https_base}" in it become this server's http/https roots). JDK only.
package com.valrorio.meridian.server;

import com.sun.net.httpserver.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.*;
import java.util.*;

import javax.imageio.ImageIO;
import javax.net.ssl.*;

@SuppressWarnings("unchecked")
public final class ApiServer implements HttpHandler {

    /** Key store (127.0.0.1, PKCS12, password "stand-in"; else /server-keystore.p12 on the classpath) for https, which
     *  AppAuth's default connection builder wants for token endpoints. */
    public static final String KEY_STORE = "stubs/server-keystore.p12";
    private static SSLContext tls;

    /** One sign-in: the user and what the authorization request asked for. */
    private record Grant(Map<String, Object> user, String client, String redirect, String nonce, String challenge,
                         String method) {
    }

    private record Reply(int status, byte[] body, String header, String value) {
    }

    private volatile Map<String, Object> data;
    private final HttpServer http;
    private final HttpsServer https;
    private final String root;
    private final String secureRoot;
    private final Map<String, Object[]> issued = new HashMap<>(); // kind:token -> {value, expiry millis}
    private final Map<String, Map<String, Object>> sharingUsers = new HashMap<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private final List<Object> events = new ArrayList<>();
    private volatile PrintStream log;

    /** Starts a server on free ports of 127.0.0.1 serving the data file. */
    public static ApiServer start(File dataFile) throws IOException {
        return start(Files.readString(dataFile.toPath()));
    }

    /** The same, given the data file's content. */
    public static ApiServer start(String dataJson) throws IOException {
        Json.parseObject(dataJson);
        return new ApiServer(dataJson);
    }

    private ApiServer(String dataJson) throws IOException {
        SSLContext context = tls();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        root = "http://127.0.0.1:" + http.getAddress().getPort();
        secureRoot = "https://127.0.0.1:" + https.getAddress().getPort();
        setData(dataJson);
        for (HttpServer server : List.of(http, https)) {
            server.createContext("/", this);
            server.start();
        }
    }

    /** Serves another data file from now on (what was issued and created stays), as when the configuration changes. */
    public synchronized void setData(String dataJson) {
        data = Json.parseObject(dataJson.replace("{https_base}", secureRoot).replace("{base}", root));
    }

    /** "http://127.0.0.1:PORT/api/", the API base URI for the app. */
    public String getBaseUri() {
        return root + "/api/";
    }

    /** "https://127.0.0.1:PORT2/api/": the same over TLS. */
    public String getSecureBaseUri() {
        return secureRoot + "/api/";
    }

    /** Makes HttpsURLConnection in this JVM trust only this server. */
    public void installTrust() {
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    /** One line per request to out (null: none). */
    public ApiServer logTo(PrintStream out) {
        log = out;
        return this;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = start(new File(args[0])).logTo(System.out); // args: DATA_FILE.json
        System.out.println(server.getBaseUri() + "\nhttps: " + server.getSecureBaseUri() + " (trusts " + KEY_STORE + ")");
    }

    /** One TLS context per JVM: the key store's key, its certificate the only one trusted. */
    private static synchronized SSLContext tls() throws IOException {
        if (tls != null) {
            return tls;
        }
        try (InputStream in = new File(KEY_STORE).exists() ? new FileInputStream(KEY_STORE)
                : ApiServer.class.getResourceAsStream("/server-keystore.p12")) {
            char[] pass = "stand-in".toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12", "SUN");
            store.load(Objects.requireNonNull(in, "no " + KEY_STORE), pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(store, pass);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            tmf.init(store);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            tls = context;
            return tls;
        } catch (GeneralSecurityException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                reply = route(ex.getRequestMethod(), ex.getRequestURI(), ex.getRequestHeaders().getFirst("Authorization"), body);
            }
        } catch (IllegalArgumentException e) {
            reply = error(400, e.getMessage());
        } catch (Exception e) {
            reply = error(500, String.valueOf(e));
        }
        if (log != null) {
            log.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status());
        }
        ex.getResponseHeaders().set(reply.header(), reply.value());
        ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        ex.getResponseBody().write(reply.body());
        ex.close();
    }

    private Reply route(String method, URI uri, String auth, byte[] body) throws Exception {
        String path = uri.getPath().substring(1);
        // "METHOD path", '*' for ids (no dots in them); api/ routes but these need an editor (or user access) token.
        String route = method.toUpperCase() + " " + path.replaceAll("(locations|apps|users|pages|photos|avatars)/[^/.]+", "$1/*");
        String token = cred(auth, "Token");
        if (path.startsWith("api/") && !route.matches("POST api/login|.* api/analytics/events|GET .*/photos/.*")
                && !list(data.get("editor_tokens")).contains(token) && live("access", token, false) == null) {
            return error(401, "Invalid token");
        }
        String[] s = path.split("/");
        Map<String, String> q = form(uri.getRawQuery());
        String id = q.get("app_id");
        Map<String, Object> user = s.length > 3 ? sharingUsers.get(s[3]) : null;
        Map<String, Object> json = route.matches(".*(photo|sso/token)") ? null : parse(body); // the others' bodies: JSON
        switch (route) {
            case "GET api/locations/*":
                return json(id == null || id.equals(data.get("app_id")) ? app(s[2]) : null, "Unknown location");
            case "GET api/locations/*/pages/*":
                return json(find(obj(data.get("pages")).get(s[2]), "id", s[4]), "Unknown page");
            case "GET api/apps/*/nearby":
                return nearby(s[2], Double.parseDouble(q.getOrDefault("lat", "")), Double.parseDouble(q.getOrDefault("lng", "")));
            case "GET api/sso":
                List<Object> results = new ArrayList<>();
                for (Object entry : list(data.get("sso"))) { // optional "app_ids": the app or location ids it is for
                    if (list(obj(entry).getOrDefault("app_ids", Arrays.asList(id))).contains(id)) {
                        results.add(entry);
                    }
                }
                return id == null || !("true".equals(q.get("multi_location")) ? id.equals(data.get("app_id")) : app(id) != null)
                        ? error(404, "Unknown " + id) : json(200, map("results", results, "next", null));
            case "POST api/sso/exchange":
                Grant grant = live("id", str(json, "id_token"), false);
                return grant == null ? error(401, "Invalid id_token") : json(200, profile(grant.user()));
            case "POST api/analytics/token":
                json.values().removeAll(Collections.singleton(null)); // {"location_id","org_id"}: either or both
                for (Object app : list(data.get("apps"))) {
                    Map<String, Object> ids = map("location_id", obj(obj(app).get("location")).get("id"),
                            "org_id", obj(obj(app).get("organization")).get("id"));
                    if (!json.isEmpty() && ids.entrySet().containsAll(json.entrySet())) {
                        return json(200, map("access_token", issue("analytics", json, lifetime()), "expires_in", lifetime()));
                    }
                }
                return error(404, "Unknown location or organization");
            case "POST api/locationsharing/users":
                if (str(json, "full_name").isEmpty() || str(json, "password").isEmpty()) {
                    return error(400, "full_name, password needed");
                }
                String key = token().substring(0, 16);
                sharingUsers.put(key, map("key", key, "full_name", str(json, "full_name"), "password", str(json, "password"),
                        "photo_url", null));
                return json(201, sharingUsers.get(key));
            case "PUT api/locationsharing/users/*":
                if (user == null || !user.get("password").equals(str(json, "password"))) {
                    return error(user == null ? 404 : 401, user == null ? "Unknown user" : "Invalid username/password");
                }
                user.put("full_name", str(json, "full_name").isEmpty() ? user.get("full_name") : str(json, "full_name"));
                return json(200, user);
            case "POST api/locationsharing/users/*/photo":
                if (user == null || body.length == 0) {
                    return error(user == null ? 404 : 400, user == null ? "Unknown user" : "Empty photo");
                }
                photos.put(s[3] + ".jpg", body);
                user.put("photo_url", root + "/api/locationsharing/photos/" + s[3] + ".jpg");
                return json(200, user);
            case "POST api/login":
                Map<String, Object> named = find(data.get("users"), "email", str(json, "username"));
                named = named != null ? named : find(data.get("users"), "sub", str(json, "username"));
                return named != null && str(json, "password").equals(named.get("password"))
                        ? json(200, issueTokens(new Grant(named, null, null, null, null, null))) : error(401, "Invalid username/password");
            case "POST api/analytics/events": // {"collection":[event..]..}: kept, each answered {"success":true}
                Map<String, Object> owner = live("analytics", cred(auth, "Bearer"), false);
                if (owner == null) {
                    return error(401, "Invalid analytics token");
                }
                if (data.get("analytics_events_status") != null) { // optional: the status that refuses the events
                    return error((int) number("analytics_events_status", 500), "Events refused");
                }
                for (Map.Entry<String, Object> batch : json.entrySet()) {
                    List<Object> each = new ArrayList<>();
                    for (Object event : list(batch.getValue())) {
                        events.add(map("collection", batch.getKey(), "location_id", owner.get("location_id"),
                                "org_id", owner.get("org_id"), "event", event));
                        each.add(map("success", true));
                    }
                    batch.setValue(each);
                }
                return json(200, json);
            case "GET api/analytics/events":
                return json(200, map("results", new ArrayList<>(events), "next", null));
            case "GET api/locationsharing/photos/*.jpg":
                byte[] photo = photos.get(s[3]);
                return photo == null ? error(404, "No photo") : new Reply(200, photo, "Content-Type", "image/jpeg");
            case "GET sso/authorize":
                return authorize(q);
            case "POST sso/token":
                return token(form(new String(body, StandardCharsets.UTF_8)));
            case "GET sso/userinfo":
                Grant bearer = live("access", cred(auth, "Bearer"), false);
                return bearer == null ? error(401, "invalid_token") : json(200, profile(bearer.user()));
            case "GET avatars/*.jpg": // the profile picture: a 1x1 JPEG, its colour from the sub
                Map<String, Object> avatar = find(data.get("users"), "sub", s[1].replace(".jpg", ""));
                if (avatar == null) {
                    return error(404, "Unknown user");
                }
                BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, avatar.get("sub").hashCode());
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                ImageIO.write(image, "jpg", jpeg);
                return new Reply(200, jpeg.toByteArray(), "Content-Type", "image/jpeg");
            default:
                return error(404, "No such endpoint");
        }
    }

    /** Apps within "nearby_radius_km" (default 50), nearest first. */
    private Reply nearby(String appId, double lat, double lng) {
        List<Object> near = new ArrayList<>();
        List<Double> distances = new ArrayList<>();
        for (Object app : list(data.get("apps"))) {
            Map<String, Object> loc = obj(obj(app).get("location"));
            if (loc.get("latitude") instanceof Number la && loc.get("longitude") instanceof Number lo) {
                double km = 6371 * Math.toRadians(Math.hypot(la.doubleValue() - lat, // equirectangular: fine nearby
                        (lo.doubleValue() - lng) * Math.cos(Math.toRadians(lat))));
                int at = 0;
                while (at < distances.size() && distances.get(at) <= km) {
                    at++;
                }
                if (km <= number("nearby_radius_km", 50)) {
                    near.add(at, app);
                    distances.add(at, km);
                }
            }
        }
        return appId.equals(data.get("app_id")) ? json(200, map("results", near, "next", null)) : error(404, "Unknown app");
    }

    /** Signs in the user named by login_hint (else the first): a code bound to the request. */
    private Reply authorize(Map<String, String> q) {
        String redirect = q.getOrDefault("redirect_uri", "");
        List<Object> users = list(data.get("users"));
        if (find(data.get("sso"), "client_id", q.get("client_id")) == null || redirect.isEmpty() || users.isEmpty()) {
            return json(400, map("error", "invalid_request"));
        }
        // Unlike a real OpenID Connect provider, which first has the end user sign in, this shows
        // no login or consent step: it signs in at once the user whose email matches login_hint
        // (in any case), or else the first user in the data file.
        Map<String, Object> user = find(users, "email", q.get("login_hint"));
        Grant grant = new Grant(user != null ? user : obj(users.get(0)), q.get("client_id"), redirect, q.get("nonce"),
                q.get("code_challenge"), q.get("code_challenge_method"));
        String location = redirect + (redirect.contains("?") ? "&" : "?") + ("code".equals(q.get("response_type"))
                ? "code=" + encode(issue("code", grant, 600)) : "error=unsupported_response_type");
        return new Reply(302, new byte[0], "Location", location + (q.get("state") != null ? "&state=" + encode(q.get("state")) : ""));
    }

    /** authorization_code (single use; client, redirect_uri and PKCE checked) or refresh_token (rotated). */
    private Reply token(Map<String, String> f) throws Exception {
        boolean code = "authorization_code".equals(f.get("grant_type"));
        if (!code && !"refresh_token".equals(f.get("grant_type"))) {
            return json(400, map("error", "unsupported_grant_type"));
        }
        Grant grant = code ? live("code", f.get("code"), true) : live("refresh", f.get("refresh_token"), true);
        String verifier = f.getOrDefault("code_verifier", "");
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String challenge = "plain".equals(grant == null ? null : grant.method()) ? verifier
                : b64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        if (grant == null || grant.client() == null || !grant.client().equals(f.get("client_id")) || code
                && (!grant.redirect().equals(f.get("redirect_uri")) || grant.challenge() != null && !grant.challenge().equals(challenge))) {
            return json(400, map("error", "invalid_grant"));
        }
        // An unsigned ("alg":"none") ID token.
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> claims = map("iss", secureRoot + "/sso", "sub", grant.user().get("sub"), "aud", grant.client(),
                "exp", now + lifetime(), "iat", now, "name", grant.user().get("name"), "email", grant.user().get("email"));
        if (grant.nonce() != null) {
            claims.put("nonce", grant.nonce());
        }
        String idToken = b64.encodeToString(bytes(map("alg", "none", "typ", "JWT"))) + "." + b64.encodeToString(bytes(claims)) + ".";
        Map<String, Object> tokens = issueTokens(grant);
        tokens.put("id_token", issue("id", grant, lifetime(), idToken));
        return json(200, tokens);
    }

    private Map<String, Object> issueTokens(Grant grant) {
        return map("access_token", issue("access", grant, lifetime()), "token_type", "Bearer", "expires_in", lifetime(),
                "refresh_token", issue("refresh", grant, (long) number("refresh_lifetime_s", 30 * 24 * 3600)));
    }

    private static Map<String, Object> profile(Map<String, Object> user) {
        String[] name = str(user, "name").split(" ", 2);
        return map("sub", user.get("sub"), "name", str(user, "name"), "given_name", user.getOrDefault("given_name", name[0]),
                "family_name", user.getOrDefault("family_name", name.length > 1 ? name[1] : ""), "email", user.get("email"),
                "picture", user.get("picture"), "links", user.getOrDefault("links", List.of()));
    }

    private Map<String, Object> app(String locationId) {
        for (Object app : list(data.get("apps"))) {
            if (locationId.equals(obj(obj(app).get("location")).get("id"))) {
                return obj(app);
            }
        }
        return null;
    }

    /** The first item whose key is value (emails in any case). */
    private static Map<String, Object> find(Object items, String key, String value) {
        for (Object item : list(items)) {
            String v = str(obj(item), key);
            if (value != null && !v.isEmpty() && (key.equals("email") ? value.equalsIgnoreCase(v) : value.equals(v))) {
                return obj(item);
            }
        }
        return null;
    }

    private double number(String key, double otherwise) {
        return data.get(key) instanceof Number n ? n.doubleValue() : otherwise;
    }

    private long lifetime() {
        return (long) number("token_lifetime_s", 3600);
    }

    private static String token() {
        byte[] b = new byte[20];
        new SecureRandom().nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** Keeps value under a new (or given) token for some seconds. */
    private String issue(String kind, Object value, long seconds, String... given) {
        String token = given.length > 0 ? given[0] : token();
        issued.put(kind + ":" + token, new Object[]{value, System.currentTimeMillis() + seconds * 1000});
        return token;
    }

    /** The value under the token while unexpired, else null. */
    private <T> T live(String kind, String token, boolean take) {
        Object[] entry = take ? issued.remove(kind + ":" + token) : issued.get(kind + ":" + token);
        return token != null && entry != null && (Long) entry[1] > System.currentTimeMillis() ? (T) entry[0] : null;
    }

    private static String cred(String auth, String scheme) {
        return auth != null && auth.startsWith(scheme + " ") ? auth.substring(scheme.length() + 1).trim() : null;
    }

    private static Map<String, Object> parse(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        return Json.parseObject(text.isBlank() ? "{}" : text);
    }

    private static Map<String, Object> obj(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new HashMap<>();
    }

    private static List<Object> list(Object value) {
        return value instanceof List ? (List<Object>) value : new ArrayList<>();
    }

    /** "" when missing. */
    private static String str(Map<String, Object> map, String key) {
        return map.get(key) == null ? "" : String.valueOf(map.get(key));
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static byte[] bytes(Object json) {
        return Json.write(json).getBytes(StandardCharsets.UTF_8);
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, bytes(body), "Content-Type", "application/json");
    }

    private static Reply json(Object found, String notFound) {
        return found == null ? error(404, notFound) : json(200, found);
    }

    private static Reply error(int status, String message) {
        return json(status, map("error", message));
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return values;
    }
}
