/*
 * Stand-in for the three servers the app talks to, which can't be had here:
 * 1. the NorvoTia web API (https://app.recorder.example, or http://127.0.0.1:PORT from a
 *    norvotia:// link): every NorvoTiaService call, the agreement page and the survey pages, with
 *    state in memory and the study invitations of stubs/data/studies.json;
 * 2. the version file https://assets.recorder.example/android/version_web.txt;
 * 3. Amazon S3's object PUT (s3.amazonaws.com, path style or virtual-hosted), as the AWS SDK sends it,
 *    and the bucket HEAD by which the SDK asks s3-us-west-1.amazonaws.com for the bucket's region.
 * HTTPS on 127.0.0.1:443 for the fixed names (keystore: stubs.keystore, stubs.keystorePassword),
 * plain HTTP on a free port of 127.0.0.1 (httpPort()).
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer implements HttpHandler {

    /** The S3 bucket named in the results' upload_url. */
    public static final String BUCKET = "recorder-uploads";
    /** S3 host names: virtual-hosted (group 1 is the bucket) or path style, with or without a region. */
    private static final Pattern S3_HOST = Pattern.compile("(?:(.+)\\.)?s3(?:[.-][a-z0-9-]+)?\\.amazonaws\\.com");
    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static volatile String version = System.getProperty("stubs.version", "0.0.0");
    /** Lifetime of the upload credentials handed out; the app renews them within 2 h of expiry. */
    public static volatile long credentialMinutes = 12 * 60;
    private static StubServer instance;

    /** A signed-up participant. */
    public static class Participant {
        public final int id;
        public final String email, token;
        public final JsonObject signUp; // the "participant" object the app sent, demographics included
        public String password, deviceId;
        public volatile boolean agreed; // the participant agreement was accepted (POST agree)
        Participant(int id, String email, String password, String token, JsonObject signUp) {
            this.id = id; this.email = email; this.password = password; this.token = token; this.signUp = signUp;
        }
    }

    /** A result created for a study. */
    public static class Result {
        public final int id, studyId;
        public final String email, key; // the owner; the S3 key of the upload (in BUCKET)
        public final JsonObject request; // the body of the create request (client metadata)
        public volatile JsonObject taskCompletions;
        public final Map<String, Long> marks = new ConcurrentHashMap<>(); // start_tasks, finish_uploading, ... -> ms
        public final List<String> accessKeyIds = new CopyOnWriteArrayList<>(); // credentials issued, in order
        public volatile Map<String, String> survey; // the answers of the survey form once finished
        Result(int id, int studyId, String email, String key, JsonObject request) {
            this.id = id; this.studyId = studyId; this.email = email; this.key = key; this.request = request;
        }
    }

    public final Map<String, Participant> participants = new ConcurrentHashMap<>(); // by lower-case email
    public final Map<Integer, Result> results = new ConcurrentHashMap<>();
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>(); // "bucket/key" -> body
    public final List<JsonObject> appExceptions = new CopyOnWriteArrayList<>(); // the "app_exception" objects
    public final List<String> passwordRequests = new CopyOnWriteArrayList<>(); // emails, in order
    private final Map<String, Long> credentials = new ConcurrentHashMap<>(); // access key id -> expiry (ms)
    private final JsonArray invitations;
    private final HttpsServer https;
    private final HttpServer http;
    private int nextId = 1000;

    private StubServer() throws Exception {
        String data = new String(Files.readAllBytes(Paths.get(System.getProperty("stubs.data",
                "stubs/data/studies.json"))), StandardCharsets.UTF_8);
        invitations = GSON.fromJson(data, JsonObject.class).getAsJsonArray("invitations");
        char[] password = System.getProperty("stubs.keystorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stub-certs/server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        for (HttpServer server : new HttpServer[] {https, http}) {
            server.createContext("/", this);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
    }

    /** Starts the stand-in once; later calls return the running one. */
    public static synchronized StubServer start() throws Exception {
        if (instance == null) instance = new StubServer();
        return instance;
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.https.stop(0);
            instance.http.stop(0);
            instance = null;
        }
    }

    /** The first line of the version file. */
    public static void setVersion(String v) {
        version = v;
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    /** Forgets all participants, results, uploads, exceptions and requests. */
    public synchronized void reset() {
        participants.clear(); results.clear(); objects.clear(); appExceptions.clear();
        passwordRequests.clear(); credentials.clear();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String hostHeader = ex.getRequestHeaders().getFirst("Host");
            if (hostHeader == null) hostHeader = "127.0.0.1:" + ex.getLocalAddress().getPort();
            String host = hostHeader.replaceFirst(":\\d+$", "").toLowerCase();
            Matcher s3 = S3_HOST.matcher(host);
            if (s3.matches()) {
                s3(ex, s3.group(1), body);
            } else if (host.equals("assets.recorder.example")) {
                if (ex.getRequestURI().getPath().equals("/android/version_web.txt")) send(ex, 200, "text/plain", version + "\n");
                else send(ex, 404, "text/plain", "Not found\n");
            } else {
                String base = (ex instanceof HttpsExchange ? "https://" : "http://") + hostHeader;
                synchronized (this) {
                    api(ex, base, body);
                }
            }
        } catch (Exception e) {
            // Any exception here becomes a plain-text 500, on the S3 path too, where S3 itself
            // would answer with an XML error document.
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    // ---- the web API and its pages ----

    private void api(HttpExchange ex, String base, byte[] body) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        JsonObject in = body.length == 0 ? new JsonObject() : GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
        if (in == null) in = new JsonObject();
        Participant me = byToken(query.get("auth_token"));
        if (method.equals("GET") && path.startsWith("/site/")) {
            String name = path.substring(6).replace(".html", "");
            send(ex, 200, "text/html", "<html><head><title>" + name + "</title></head><body><h1>" + name
                    + "</h1><p>Stand-in page.</p><a href=\"/site/recipes.html\">Recipes</a> <a href=\"/site/shop.html\">Shop</a></body></html>");
            return;
        }
        Matcher numbers = Pattern.compile("-?\\d+").matcher(path); // a re-upload names study -1
        int[] ids = new int[2];
        for (int i = 0; i < 2 && numbers.find(); i++) ids[i] = Integer.parseInt(numbers.group());
        String route = method + " " + path.replaceAll("-?\\d+", "#");
        if (route.startsWith("GET /results/#/survey/")) {
            survey(ex, route, ids[0], query);
            return;
        }
        switch (route) {
            case "GET /agreement.html":
                agreementPage(ex);
                return;
            case "GET /files/app.apk":
                send(ex, 200, "application/vnd.android.package-archive", "stand-in apk\n");
                return;
            case "POST /api/participants.json":
                signUp(ex, in);
                return;
            case "POST /api/participants/signin.json": {
                JsonObject credentials = in.has("participant") ? in.getAsJsonObject("participant") : in;
                Participant p = participants.get(str(credentials, "email").toLowerCase());
                if (p == null || !p.password.equals(str(credentials, "password"))) {
                    json(ex, 401, error("Invalid email or password."));
                } else {
                    json(ex, 200, participantJson(p));
                }
                return;
            }
            case "GET /api/participants/check_token": {
                Participant p = participants.get(query.getOrDefault("participant[email]", "").toLowerCase());
                if (p != null && p.token.equals(query.get("participant[auth_token]"))) json(ex, 200, participantJson(p));
                else json(ex, 401, error("Invalid email or token."));
                return;
            }
            case "POST /api/participants/forgot_password.json": {
                String email = str(in.has("participant") ? in.getAsJsonObject("participant") : in, "email");
                if (participants.containsKey(email.toLowerCase())) {
                    passwordRequests.add(email);
                    json(ex, 200, new JsonObject());
                } else {
                    json(ex, 404, error("Email not found."));
                }
                return;
            }
            case "POST /api/app_exceptions": {
                JsonObject e = in.getAsJsonObject("app_exception");
                if (e == null) {
                    json(ex, 422, error("app_exception is missing."));
                    return;
                }
                appExceptions.add(e);
                JsonObject answer = new JsonObject();
                answer.addProperty("id", appExceptions.size());
                json(ex, 200, answer);
                return;
            }
        }
        if (!path.startsWith("/api/")) {
            send(ex, 404, "text/html", "<html><body><p>Not found.</p></body></html>");
            return;
        }
        if (me == null) {
            // The study list tells a refused token by 403.
            json(ex, route.startsWith("GET /api/study_invitations") ? 403 : 401, error("You need to sign in or sign up before continuing."));
            return;
        }
        switch (route) {
            case "GET /api/participants/agreement": {
                JsonObject answer = new JsonObject();
                answer.addProperty("agreement_url", base + "/agreement.html");
                answer.addProperty("needs_acceptance", !me.agreed);
                json(ex, 200, answer);
                return;
            }
            case "POST /api/participants/agree":
                me.agreed = true;
                json(ex, 200, new JsonObject());
                return;
            case "PUT /api/participants/update_self":
                if (in.has("device_advertising_id")) me.deviceId = str(in, "device_advertising_id");
                json(ex, 200, participantJson(me));
                return;
            case "GET /api/study_invitations":
                send(ex, 200, "application/json", invitations.toString().replace("{BASE}", base));
                return;
            case "POST /api/studies/#/results": {
                JsonObject study = study(ids[0]);
                if (study == null) {
                    json(ex, 404, error("Study not found."));
                    return;
                }
                int id = nextId++;
                Result r = new Result(id, ids[0], me.email, str(study, "uuid") + "/" + id + "/payload.zip", in);
                results.put(id, r);
                json(ex, 200, resultJson(r));
                return;
            }
        }
        Result r = route.startsWith("GET /api/studies/") ? results.get(ids[1]) : results.get(ids[0]);
        if (r == null || !r.email.equals(me.email)) { // found by its id and owner, whatever study the route names
            json(ex, 404, error("Result not found."));
            return;
        }
        switch (route) {
            case "GET /api/studies/#/results/#":
                json(ex, 200, resultJson(r));
                return;
            case "POST /api/results/#/tasks":
                if (r.taskCompletions != null) {
                    json(ex, 422, error("Tasks have already been completed."));
                } else {
                    r.taskCompletions = in.has("task_completions") ? in.getAsJsonObject("task_completions") : in;
                    json(ex, 200, new JsonObject());
                }
                return;
            case "PUT /api/results/#/start_tasks":
            case "PUT /api/results/#/finish_tasks":
            case "PUT /api/results/#/start_uploading":
            case "PUT /api/results/#/finish_uploading": {
                String mark = path.substring(path.lastIndexOf('/') + 1);
                if (r.marks.putIfAbsent(mark, System.currentTimeMillis()) != null) {
                    json(ex, 422, error(mark + " has already been marked."));
                } else {
                    json(ex, 200, new JsonObject());
                }
                return;
            }
        }
        json(ex, 404, error("Not found."));
    }

    private void signUp(HttpExchange ex, JsonObject in) throws IOException {
        JsonObject p = in.has("participant") ? in.getAsJsonObject("participant") : new JsonObject();
        String email = str(p, "email"), password = str(p, "password");
        JsonObject errors = new JsonObject();
        if (!email.matches("[^@\\s]+@[^@\\s]+")) errors.add("email", list("is invalid"));
        else if (participants.containsKey(email.toLowerCase())) errors.add("email", list("has already been taken"));
        if (password.isEmpty()) errors.add("password", list("can't be blank"));
        if (str(p, "first_name").isEmpty()) errors.add("first_name", list("can't be blank"));
        if (!"true".equals(str(in, "agreement"))) errors.add("agreement", list("must be accepted"));
        if (!errors.entrySet().isEmpty()) {
            json(ex, 422, errors);
            return;
        }
        Participant participant = new Participant(nextId++, email, password, hex(20), p);
        participants.put(email.toLowerCase(), participant);
        json(ex, 200, participantJson(participant));
    }

    private void survey(HttpExchange ex, String route, int resultId, Map<String, String> query) throws IOException {
        Result r = results.get(resultId);
        Participant owner = r == null ? null : participants.get(r.email.toLowerCase());
        if (route.endsWith("/start") && (owner == null || !owner.token.equals(query.get("t")))) {
            send(ex, 403, "text/html", "<html><body><p>This survey is not yours.</p></body></html>");
        } else if (r == null) {
            send(ex, 404, "text/html", "<html><body><p>No such survey.</p></body></html>");
        } else if (route.endsWith("/start")) {
            // The app hides .btn and submits the form through jQuery's $; a tiny $ stands in for it.
            send(ex, 200, "text/html", "<html><head><title>Survey</title><script>function $(s){var e=document.querySelectorAll(s);"
                    + "return{hide:function(){e.forEach(function(x){x.style.display='none'})},submit:function(){e.forEach(function(x){x.submit()})}}}</script>"
                    + "</head><body><form action=\"/results/" + resultId + "/survey/finish\" method=\"get\">"
                    + "<p>How easy was it to complete the tasks?</p>"
                    + "<label><input type=\"radio\" name=\"ease\" value=\"easy\" checked> Easy</label><br>"
                    + "<label><input type=\"radio\" name=\"ease\" value=\"hard\"> Hard</label>"
                    + "<p>Anything else?</p><textarea name=\"comments\"></textarea><br>"
                    + "<button class=\"btn\" type=\"submit\">Submit</button></form></body></html>");
        } else if (route.endsWith("/finish")) {
            r.survey = query;
            send(ex, 200, "text/html", "<html><head><title>Thank you</title></head><body><p>Thank you for your answers.</p></body></html>");
        } else {
            send(ex, 404, "text/html", "<html><body><p>Not found.</p></body></html>");
        }
    }

    private void agreementPage(HttpExchange ex) throws IOException {
        StringBuilder page = new StringBuilder("<html><head><title>Participant agreement</title></head><body><h1>Participant agreement</h1>");
        String[] sections = {"What you do", "What is recorded", "How recordings are used", "Payment", "Privacy",
                "Leaving a study", "Adult content", "Contact"};
        for (int i = 0; i < sections.length; i++) {
            page.append("<h2>").append(i + 1).append(". ").append(sections[i]).append("</h2><p>While you take part in a study, the app records "
                    + "your screen, your face through the front camera, your voice, your touches and the pages you visit. This section, '")
                    .append(sections[i]).append("', explains your rights and ours. Please read it in full before you agree.</p>");
        }
        send(ex, 200, "text/html", page.append("<p>End of the agreement.</p></body></html>").toString());
    }

    private Participant byToken(String token) {
        if (token == null) return null;
        for (Participant p : participants.values()) if (p.token.equals(token)) return p;
        return null;
    }

    private JsonObject study(int id) {
        for (JsonElement invitation : invitations) {
            JsonObject study = invitation.getAsJsonObject().getAsJsonObject("study");
            if (study.get("id").getAsInt() == id) return study;
        }
        return null;
    }

    private static JsonObject participantJson(Participant p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("email", p.email);
        o.addProperty("authentication_token", p.token);
        return o;
    }

    /** The result with its upload place and fresh upload credentials. */
    private JsonObject resultJson(Result r) {
        JsonObject o = new JsonObject(), upload = new JsonObject(), c = new JsonObject();
        o.addProperty("id", r.id);
        o.addProperty("study_id", r.studyId);
        upload.addProperty("upload_path", "/" + BUCKET);
        upload.addProperty("key", r.key);
        o.add("upload_url", upload);
        String accessKeyId = "ASIA" + hex(8).toUpperCase();
        long expiry = (System.currentTimeMillis() / 1000 + credentialMinutes * 60) * 1000;
        credentials.put(accessKeyId, expiry);
        r.accessKeyIds.add(accessKeyId);
        c.addProperty("access_key_id", accessKeyId);
        c.addProperty("secret_access_key", hex(20));
        c.addProperty("session_token", hex(32));
        c.addProperty("expiration", Instant.ofEpochMilli(expiry).toString()); // e.g. 2024-05-02T21:30:00Z
        o.add("tmp_upload_credentials", c);
        return o;
    }

    // ---- Amazon S3 ----

    private void s3(HttpExchange ex, String bucket, byte[] body) throws Exception {
        String path = ex.getRequestURI().getPath().substring(1), key = path;
        if (bucket == null) { // path style
            bucket = path.replaceFirst("/.*", "");
            key = path.substring(bucket.length()).replaceFirst("^/", "");
        }
        if (!bucket.equals(BUCKET)) {
            s3Error(ex, 404, "NoSuchBucket", "The specified bucket does not exist.");
            return;
        }
        // This answers us-east-1 to any bucket HEAD, whichever regional host was asked, whereas S3
        // reports in x-amz-bucket-region the region the bucket is actually in.
        if (ex.getRequestMethod().equals("HEAD") && key.isEmpty()) { // the SDK's bucket region look-up
            ex.getResponseHeaders().set("x-amz-bucket-region", "us-east-1");
            ex.sendResponseHeaders(200, -1);
            return;
        }
        // Only a whole-object PUT is served. GET, DELETE and the POSTs that start or complete a
        // multipart upload all get 501 here, though S3 serves them. A PUT of a multipart part is
        // stored as if it were a whole object.
        if (!ex.getRequestMethod().equals("PUT") || key.isEmpty()) {
            s3Error(ex, 501, "NotImplemented", "Only object PUT is supported.");
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Only the access key id is taken from the Authorization header. Unlike S3, which
        // recomputes the request signature and answers SignatureDoesNotMatch when it differs, this
        // never checks the signature, the secret key or the session token. Any request naming a
        // key issued by resultJson and not yet expired is accepted.
        Matcher m = Pattern.compile("(?:^AWS |Credential=)([A-Z0-9]+)").matcher(auth == null ? "" : auth);
        Long expiry = m.find() ? credentials.get(m.group(1)) : null;
        if (expiry == null) {
            s3Error(ex, 403, "InvalidAccessKeyId", "The AWS access key id does not exist in our records.");
            return;
        }
        if (expiry < System.currentTimeMillis()) {
            s3Error(ex, 400, "ExpiredToken", "The provided token has expired.");
            return;
        }
        // The body is stored exactly as it arrived. S3 checks a Content-MD5 header against the
        // body (BadDigest) and strips aws-chunked signing frames before storing; neither happens
        // here. A chunk-signed upload is therefore kept with its framing.
        objects.put(bucket + "/" + key, body);
        ex.getResponseHeaders().set("ETag", "\"" + hex(MessageDigest.getInstance("MD5").digest(body)) + "\"");
        String sse = ex.getRequestHeaders().getFirst("x-amz-server-side-encryption");
        if (sse != null) ex.getResponseHeaders().set("x-amz-server-side-encryption", sse);
        ex.sendResponseHeaders(200, -1);
    }

    private static void s3Error(HttpExchange ex, int code, String error, String message) throws IOException {
        send(ex, code, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + error
                + "</Code><Message>" + message + "</Message><RequestId>" + hex(8) + "</RequestId></Error>");
    }

    // ---- helpers ----

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static JsonArray list(String message) {
        JsonArray a = new JsonArray();
        a.add(new JsonPrimitive(message));
        return a;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** That many random bytes, in hex. */
    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                q.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
                        i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static void json(HttpExchange ex, int code, JsonElement body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.toString());
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
