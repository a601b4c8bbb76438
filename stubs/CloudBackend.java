// Stand-in for the program's cloud backend (ActiveFlavor.backendUrl) as CloudApiService,
// SyncApiService, WatchEventManager and UpdateManager call it: device enrolment and auth, cloud sync
// (meta, pull, push, profile delete), watch events, the update check and its installer file.
// Not part of the program; stubs/start.sh starts it. Data and AES key: stubs/data/backend.properties.
// Sync payloads live in memory; watch events also go to $STUB_STATE/watch-events.jsonl.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;

public class CloudBackend {
    static final String API = "/wp-json/wp/v2";
    static final Properties props = new Properties();
    static final SecureRandom rng = new SecureRandom();
    static final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    static final Map<String, JSONObject> store = new ConcurrentHashMap<>();
    static final JSONArray events = new JSONArray();
    static SecretKeySpec key;
    static Path eventLog;

    public static void main(String[] args) throws Exception {
        Path data = Path.of(IptvServer.env("STUB_DATA", "stubs/data"));
        try (Reader r = Files.newBufferedReader(data.resolve("backend.properties"))) { props.load(r); }
        key = new SecretKeySpec(cfg("aes_key").getBytes(StandardCharsets.UTF_8), "AES");
        eventLog = Files.createDirectories(Path.of(IptvServer.env("STUB_STATE", "target/stubs/state"))).resolve("watch-events.jsonl");
        int port = Integer.parseInt(IptvServer.env("STUB_BACKEND_PORT", "18090"));
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", CloudBackend::handle);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        System.out.println("[cloud-stub] http://127.0.0.1:" + port + " update.vc=" + cfg("update.vc") + " blocked=" + cfg("blocked_devices"));
    }

    static void handle(HttpExchange ex) {
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        try {
            Map<String, String> q = IptvServer.query(ex.getRequestURI().getRawQuery());
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            System.out.println("[cloud-stub] " + route);
            if (route.startsWith("GET /wp-content/uploads/")) installer(ex, route.substring(24));
            else if (route.equals("GET " + API + "/media/app-update.php")) update(ex, q, base);
            else if (route.equals("GET " + API + "/media/stream")) synchronized (events) { reply(ex, 200, events.toString()); }
            else if (route.equals("GET " + API + "/newsletter/subscribe")) reply(ex, 200, new JSONObject(devices).toString());
            else tokenCall(ex, route, route.startsWith("POST ")
                    ? new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : new JSONObject(q), base);
        } catch (Exception e) {
            System.err.println("[cloud-stub] " + route + ": " + e);
            try { reply(ex, 400, new JSONObject().put("code", "rest_invalid_param").put("message", e.toString()).toString()); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    /** The calls whose request carries a _token (in the JSON body, or the query of a GET). */
    static void tokenCall(HttpExchange ex, String route, JSONObject body, String base) throws Exception {
        JSONObject t;
        try { t = new JSONObject(decrypt(body.getString("_token"))); } catch (Exception e) {
            reply(ex, 401, "{\"code\":\"rest_forbidden\",\"message\":\"bad _token\"}");
            return;
        }
        String user = t.optString("username");
        JSONObject saved = store.get(user);
        switch (route.replaceFirst(" " + API, " ")) {
            case "POST /newsletter/subscribe" -> {
                devices.put(t.optString("dc"), t.put("first_name", body.optString("first_name")).put("email", body.optString("email")));
                reply(ex, 201, new JSONObject().put("id", devices.size()).put("status", "subscribed").toString());
            }
            case "POST /posts/latest" -> {
                if (list("blocked_devices").stream().anyMatch(d -> d.equals(t.optString("dc")) || d.equals(t.optString("did")) || d.equals(t.optString("aid")))) {
                    reply(ex, 403, "{\"code\":\"rest_forbidden\",\"message\":\"device blocked\"}");
                    return;
                }
                JSONObject recipe = new JSONObject().put("u", t.optString("iptv_u")).put("p", t.optString("iptv_p"))
                        .put("dns", new JSONArray(list("dns"))).put("fdns", cfg("fdns")).put("exp", "")
                        .put("upd", !cfg("update.vc").isEmpty()).put("apk", "");
                reply(ex, 200, new JSONArray().put(new JSONObject().put("id", 1).put("excerpt", new JSONObject().put("rendered", encrypt(recipe.toString())))).toString());
            }
            case "GET /media/sync.php" -> rendered(ex, saved == null ? new JSONObject().put("has_data", false)
                    : new JSONObject().put("has_data", true).put("hash", sha256(saved.getString("text").getBytes(StandardCharsets.UTF_8)))
                            .put("model", saved.getString("model")).put("at", saved.getLong("at")));
            case "GET /users/sync" -> reply(ex, 200, new JSONObject().put("description", new JSONObject()
                    .put("rendered", saved == null ? "" : encrypt(saved.getString("text")))).toString());
            case "POST /media/sync" -> {
                String text = decrypt(body.getString("_data"));
                store.put(user, new JSONObject().put("text", text).put("model", t.optString("model")).put("at", IptvServer.now()));
                rendered(ex, new JSONObject().put("hash", sha256(text.getBytes(StandardCharsets.UTF_8))));
            }
            case "POST /users/profile" -> {
                int removed = 0;
                if (saved != null) {
                    JSONObject payload = new JSONObject(saved.getString("text"));
                    for (String k : List.of("profiles", "favorites", "progress")) {
                        JSONArray in = payload.optJSONArray(k), kept = new JSONArray();
                        if (in == null) continue;
                        for (int i = 0; i < in.length(); i++)
                            if (t.optString("profile_key").equals(in.getJSONObject(i).optString("profileDataKey"))) removed++;
                            else kept.put(in.get(i));
                        payload.put(k, kept);
                    }
                    saved.put("text", payload.toString()).put("at", IptvServer.now());
                }
                reply(ex, 200, new JSONObject().put("deleted", removed).toString());
            }
            case "POST /media/stream" -> {
                t.put("received_at", IptvServer.now());
                synchronized (events) {
                    events.put(t);
                    Files.writeString(eventLog, t + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                reply(ex, 201, new JSONObject().put("recorded", events.length()).toString());
            }
            default -> reply(ex, 404, "{\"code\":\"rest_no_route\"}");
        }
    }

    /** UpdateManager's check: 204 while update.vc is empty, else the offer for this platform's installer. */
    static void update(HttpExchange ex, Map<String, String> q, String base) throws Exception {
        if (cfg("update.vc").isEmpty()) { ex.sendResponseHeaders(204, -1); return; }
        String p = q.getOrDefault("p", "windows");
        String name = q.getOrDefault("a", "app") + "-" + cfg("update.vn") + "-" + p + (p.equals("windows") ? ".exe" : p.equals("macos") ? ".dmg" : ".bin");
        reply(ex, 200, new JSONObject().put("vc", Integer.parseInt(cfg("update.vc"))).put("vn", cfg("update.vn"))
                .put("url", base + "/wp-content/uploads/" + name).put("sh", sha256(installerBytes(name)))
                .put("rn", cfg("update.rn")).put("fu", cfg("update.fu").equals("1") ? 1 : 0).toString());
    }

    /** The installer of the offered version: made from its name, so its SHA-256 is known before it is served. */
    static void installer(HttpExchange ex, String name) throws IOException {
        if (cfg("update.vc").isEmpty() || !name.contains("-" + cfg("update.vn") + "-")) { reply(ex, 404, "{\"code\":\"rest_no_route\"}"); return; }
        byte[] b = installerBytes(name);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }

    static byte[] installerBytes(String name) {
        return ("Stand-in installer " + name + " (not a program)\n").repeat(4000).getBytes(StandardCharsets.UTF_8);
    }

    // ── AES-GCM as CloudCrypto: iv(12) + tag(16) + ciphertext, Base64url without padding ──
    static String encrypt(String text) throws Exception {
        byte[] iv = new byte[12];
        rng.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] ct = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
        int n = ct.length - 16;
        byte[] out = ByteBuffer.allocate(12 + ct.length).put(iv).put(ct, n, 16).put(ct, 0, n).array();
        return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
    }

    static String decrypt(String b64u) throws Exception {
        byte[] b = Base64.getUrlDecoder().decode(b64u);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, b, 0, 12));
        byte[] in = ByteBuffer.allocate(b.length - 12).put(b, 28, b.length - 28).put(b, 12, 16).array();
        return new String(c.doFinal(in), StandardCharsets.UTF_8);
    }

    static void rendered(HttpExchange ex, JSONObject plain) throws Exception {
        reply(ex, 200, new JSONObject().put("description", new JSONObject().put("rendered", encrypt(plain.toString()))).toString());
    }

    // ── helpers ─────────────────────────────────────────────────────────────────────
    static String cfg(String k) {
        String e = System.getenv("STUB_" + k.toUpperCase().replace('.', '_'));
        return (e != null ? e : props.getProperty(k, "")).trim();
    }

    static List<String> list(String k) {
        return Arrays.stream(cfg(k).split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }

    static String sha256(byte[] b) throws Exception { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b)); }

    static void reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }
}
