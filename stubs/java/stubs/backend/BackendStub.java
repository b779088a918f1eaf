// Stand-in for the app's outside servers, on one loopback port: its backend API (Endpoints under
// "prod/"), Amazon S3 (path-style PUT and GET of objects) and Amazon Cognito Identity (GetId and
// GetCredentialsForIdentity, dispatched by the X-Amz-Target header). Storage is in memory; the
// coupons come from a small data file (code, treasures, routes, km it adds; tab-separated).
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps every user, treasure, route and stored object in memory, so all data is lost when the
 * process stops. It checks no signature on S3 requests, which the real S3 requires. Its S3 part
 * serves only PUT and GET of whole objects, and its Cognito part only GetId and
 * GetCredentialsForIdentity.
 */
public final class BackendStub {

    /** The free plan every new user starts with. maxRadius is in km, as MapFragment reads it. */
    static final int FREE_MAX_TREASURES = 10;
    static final int FREE_MAX_ROUTES = 5;
    static final int FREE_MAX_RADIUS_KM = 1;

    static final String COUPONS_FILE = "stubs/backend/coupons.tsv";

    static final class User {
        String id;
        String imageUrl;
        String name = "";
        String surname = "";
        String email = "";
        Integer maxTreasures = FREE_MAX_TREASURES;
        Integer maxRoutes = FREE_MAX_ROUTES;
        Integer maxRadius = FREE_MAX_RADIUS_KM;
        String location;
        // Kept by the server only, not sent to the app.
        transient String device;
        transient String source;
        transient final Set<String> usedCoupons = new HashSet<>();
    }

    static final class Treasure {
        String id = "";
        String userId = "";
        long timestamp;
        double latitude;
        double longitude;
        double rating;
        String imageUrl = "";
        String name = "";
        String description = "";
        boolean isPublic;
    }

    static final class Route {
        String id = "";
        String userId = "";
        long start_time;
        String name = "";
        long end_time = -1;
        String location_list = "";
    }

    static final class Coupon {
        final int treasures, routes, km;

        Coupon(int treasures, int routes, int km) {
            this.treasures = treasures;
            this.routes = routes;
            this.km = km;
        }
    }

    static final class S3Object {
        final byte[] bytes;
        final String contentType;

        S3Object(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Coupon> coupons;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Treasure> treasures = new LinkedHashMap<>();
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final Map<String, S3Object> objects = new HashMap<>();
    private long lastTreasureNumber;
    /** Logins from an app whose versionCode is below this are refused with 415 (update required); 0 by default. */
    public volatile int minVersionCode;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public BackendStub(int port, Path couponsFile) throws IOException {
        coupons = readCoupons(couponsFile);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts on a free loopback port with the coupons of stubs/backend/coupons.tsv (project root). */
    public static BackendStub start() throws IOException {
        return new BackendStub(0, Paths.get(COUPONS_FILE));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Arguments: [port [coupons file]]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        BackendStub stub = new BackendStub(port, Paths.get(args.length > 1 ? args[1] : COUPONS_FILE));
        System.out.println("Backend stand-in listening on " + stub.getUrl());
    }

    private static Map<String, Coupon> readCoupons(Path file) throws IOException {
        Map<String, Coupon> result = new HashMap<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            result.put(f[0].trim(), new Coupon(Integer.parseInt(f[1].trim()),
                    Integer.parseInt(f[2].trim()), Integer.parseInt(f[3].trim())));
        }
        return result;
    }

    private static final class Reply {
        final int code;
        final String body;

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private Reply json(Object value) {
        return new Reply(200, gson.toJson(value));
    }

    private Reply error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return new Reply(code, o.toString());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String target = ex.getRequestHeaders().getFirst("X-Amz-Target");
            if (target != null) {
                send(ex, cognito(target, readBody(ex.getRequestBody())), "application/x-amz-json-1.1");
            } else if (path.startsWith("/prod/")) {
                Reply reply;
                synchronized (this) {
                    reply = api(ex.getRequestMethod(), path.substring("/prod/".length()),
                            query(ex.getRequestURI().getRawQuery()), ex);
                }
                send(ex, reply, "application/json; charset=utf-8");
            } else {
                s3(ex, path.substring(1));
            }
        } catch (RuntimeException e) {
            // An S3 request that throws here, such as one with a malformed aws-chunked body, gets
            // a 400 with a JSON body, while S3 reports its errors as XML.
            send(ex, error(400, String.valueOf(e)), "application/json; charset=utf-8");
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, Reply reply, String contentType) throws IOException {
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(reply.code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    // ---- backend API ----

    /** Logins from an app older than minVersionCode are refused. */
    private boolean outdated(Map<String, String> q) {
        return minVersionCode > 0 && Integer.parseInt(q.get("versionCode")) < minVersionCode;
    }

    private <T> T body(HttpExchange ex, Class<T> type) throws IOException {
        return gson.fromJson(new String(readBody(ex.getRequestBody()), StandardCharsets.UTF_8), type);
    }

    private Reply api(String method, String path, Map<String, String> q, HttpExchange ex) throws IOException {
        switch (method + " " + path) {
            case "GET user/login": {
                if (outdated(q)) return error(415, "update required");
                User user = users.get(q.get("userId"));
                return user == null ? error(404, "unknown user") : json(user);
            }
            case "GET user/signup": {
                User user = users.get(q.get("userId"));
                if (user == null) {
                    user = new User();
                    user.id = q.get("userId");
                    user.imageUrl = q.get("profilePictureUrl");
                    user.name = q.get("userName");
                    user.surname = q.get("userSurname");
                    user.email = q.get("userEmail");
                    user.source = q.get("source");
                    users.put(user.id, user);
                }
                return json(user);
            }
            case "GET user/loginoffline": {
                if (outdated(q)) return error(415, "update required");
                User user = users.get(q.get("userId"));
                if (user == null) {
                    user = new User();
                    user.id = q.get("userId");
                    users.put(user.id, user);
                }
                user.device = q.get("device");
                user.location = q.get("location");
                if (q.get("source") != null && !q.get("source").isEmpty()) user.source = q.get("source");
                return json(user);
            }
            case "GET purchases/check":
                // The store cannot be asked here, so no purchase is ever confirmed.
                return error(402, "the purchase could not be verified with the store");
            case "GET purchases/coupon": {
                User user = users.get(q.get("userId"));
                Coupon coupon = coupons.get(q.get("coupon"));
                if (user == null) return error(404, "unknown user");
                if (coupon == null) return error(404, "unknown coupon");
                if (!user.usedCoupons.add(q.get("coupon"))) return error(409, "coupon already used");
                user.maxTreasures += coupon.treasures;
                user.maxRoutes += coupon.routes;
                user.maxRadius += coupon.km;
                return json(user);
            }
            case "POST treasure": {
                Treasure t = body(ex, Treasure.class);
                t.id = t.userId + "-" + (++lastTreasureNumber);
                treasures.put(t.id, t);
                return json(t.id);
            }
            case "PATCH treasure": {
                Treasure t = body(ex, Treasure.class);
                if (!treasures.containsKey(t.id)) return error(404, "unknown treasure");
                treasures.put(t.id, t);
                return json(t.id);
            }
            case "DELETE treasure": {
                Treasure t = treasures.get(q.get("treasureId"));
                if (t == null || !t.userId.equals(q.get("userId"))) return error(404, "unknown treasure");
                treasures.remove(t.id);
                return json(t.id);
            }
            case "GET treasure": {
                Treasure t = treasures.get(q.get("id"));
                if (t == null || !(t.isPublic || t.userId.equals(q.get("userId")))) return error(404, "unknown treasure");
                return json(t);
            }
            case "GET all-treasures": {
                long timestamp = Long.parseLong(q.get("timestamp"));
                List<Treasure> list = new ArrayList<>();
                for (Treasure t : treasures.values()) {
                    if ((t.isPublic || t.userId.equals(q.get("userId"))) && t.timestamp > timestamp) list.add(t);
                }
                return json(list);
            }
            case "POST routes": {
                Route r = body(ex, Route.class);
                routes.put(r.id, r);
                return json(r.id);
            }
            case "DELETE routes": {
                Route r = routes.get(q.get("routeId"));
                if (r == null || !r.userId.equals(q.get("userId"))) return error(404, "unknown route");
                routes.remove(r.id);
                return json(r.id);
            }
            case "GET routes": {
                long timestamp = Long.parseLong(q.get("timestamp"));
                List<Route> list = new ArrayList<>();
                for (Route r : routes.values()) {
                    if (r.userId.equals(q.get("userId")) && r.start_time > timestamp) list.add(r);
                }
                return json(list);
            }
            default:
                return error(404, "no such endpoint: " + method + " " + path);
        }
    }

    // ---- Amazon S3, path style: /<bucket>/<key> ----

    private void s3(HttpExchange ex, String bucketAndKey) throws IOException {
        String method = ex.getRequestMethod();
        // Any bucket named in the path is accepted, whereas S3 refuses a PUT to a bucket that does
        // not exist with NoSuchBucket.
        if (method.equals("PUT")) {
            byte[] bytes = readBody(ex.getRequestBody());
            String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
            if (sha != null && sha.startsWith("STREAMING-")) bytes = decodeAwsChunked(bytes);
            synchronized (this) {
                objects.put(bucketAndKey, new S3Object(bytes, ex.getRequestHeaders().getFirst("Content-Type")));
            }
            ex.getResponseHeaders().set("ETag", "\"" + md5Hex(bytes) + "\"");
            ex.sendResponseHeaders(200, -1);
        } else if (method.equals("GET")) {
            S3Object object;
            synchronized (this) {
                object = objects.get(bucketAndKey);
            }
            if (object == null) {
                // Unlike S3's NoSuchKey reply, this error body carries no Key, RequestId or HostId
                // elements.
                byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code>"
                        + "<Message>The specified key does not exist.</Message></Error>").getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/xml");
                ex.sendResponseHeaders(404, body.length);
                ex.getResponseBody().write(body);
                return;
            }
            if (object.contentType != null) ex.getResponseHeaders().set("Content-Type", object.contentType);
            ex.getResponseHeaders().set("ETag", "\"" + md5Hex(object.bytes) + "\"");
            ex.sendResponseHeaders(200, object.bytes.length);
            ex.getResponseBody().write(object.bytes);
        } else {
            // HEAD, DELETE and every other method get 405 here, where S3 answers HEAD with the
            // object's headers and DELETE by removing the object.
            ex.sendResponseHeaders(405, -1);
        }
    }

    /** The SigV4 streaming body: "<hex size>;chunk-signature=<sig>\r\n<bytes>\r\n", ending with size 0. */
    private static byte[] decodeAwsChunked(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (true) {
            int lineEnd = indexOfCrlf(body, pos);
            String header = new String(body, pos, lineEnd - pos, StandardCharsets.US_ASCII);
            // The chunk-signature after the semicolon is dropped unchecked, while S3 verifies each
            // chunk's signature against the one before it.
            int semicolon = header.indexOf(';');
            int size = Integer.parseInt(semicolon < 0 ? header.trim() : header.substring(0, semicolon).trim(), 16);
            pos = lineEnd + 2;
            if (size == 0) return out.toByteArray();
            out.write(body, pos, size);
            pos += size + 2;
        }
    }

    private static int indexOfCrlf(byte[] b, int from) {
        for (int i = from; i + 1 < b.length; i++) {
            if (b[i] == '\r' && b[i + 1] == '\n') return i;
        }
        throw new IllegalArgumentException("malformed aws-chunked body");
    }

    private static String md5Hex(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- Amazon Cognito Identity (JSON 1.1 protocol) ----

    private Reply cognito(String target, byte[] body) {
        JsonObject request = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
        JsonObject answer = new JsonObject();
        switch (target) {
            case "AWSCognitoIdentityService.GetId": {
                // Any pool id is accepted here, even one that does not exist, which Cognito
                // refuses with ResourceNotFoundException.
                String pool = request.get("IdentityPoolId").getAsString();
                String region = pool.contains(":") ? pool.substring(0, pool.indexOf(':')) : "local";
                answer.addProperty("IdentityId", region + ":" + UUID.randomUUID());
                return new Reply(200, answer.toString());
            }
            case "AWSCognitoIdentityService.GetCredentialsForIdentity": {
                JsonObject credentials = new JsonObject();
                credentials.addProperty("AccessKeyId", "ASIA" + randomText(16));
                credentials.addProperty("SecretKey", randomText(40));
                credentials.addProperty("SessionToken", randomText(120));
                credentials.addProperty("Expiration", System.currentTimeMillis() / 1000 + 3600);
                // The IdentityId is echoed back without checking that GetId issued it, where
                // Cognito refuses an unknown identity; nothing here ever checks the random
                // credentials.
                answer.add("IdentityId", request.get("IdentityId"));
                answer.add("Credentials", credentials);
                return new Reply(200, answer.toString());
            }
            default:
                answer.addProperty("__type", "UnknownOperationException");
                answer.addProperty("message", "unknown operation " + target);
                return new Reply(400, answer.toString());
        }
    }

    private String randomText(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }
}
