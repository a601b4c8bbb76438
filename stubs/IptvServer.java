// Stand-in for the IPTV server (Xtream Codes style) that XtreamApiService, the repositories and the
// player reach: /player_api.php (login and every action), media under /live, /movie, /series and
// /timeshift, and placeholder art under /img. Not part of the program; stubs/start.sh starts it.
// Data: stubs/data/accounts.tsv and stubs/data/catalog.json; media files made by start.sh (ffmpeg).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

public class IptvServer {
    static final ZoneId TZ = ZoneId.systemDefault();
    static final DateTimeFormatter TEXT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(TZ);
    static final DateTimeFormatter SHIFT = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm").withZone(TZ);
    static final long STARTED = now();
    static final List<String[]> accounts = new ArrayList<>();
    static JSONObject cat;
    static Path media;

    public static void main(String[] args) throws Exception {
        Path data = Path.of(env("STUB_DATA", "stubs/data"));
        media = Path.of(env("STUB_MEDIA", "target/stubs/media"));
        cat = new JSONObject(Files.readString(data.resolve("catalog.json")));
        for (String l : Files.readAllLines(data.resolve("accounts.tsv")))
            if (!l.isBlank() && !l.startsWith("#")) accounts.add(l.trim().split("\\s+"));
        int port = Integer.parseInt(env("STUB_IPTV_PORT", "18080"));
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", IptvServer::handle);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        System.out.println("[iptv-stub] http://127.0.0.1:" + port + " accounts=" + accounts.size() + " media=" + media);
    }

    static void handle(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            if (path.equals("/player_api.php")) api(ex, q, base);
            else if (path.startsWith("/img/")) image(ex, path.split("/"));
            else media(ex, path.substring(1).split("/"));
        } catch (Exception e) {
            System.err.println("[iptv-stub] " + path.replaceAll("^(/\\w+/[^/]+/)[^/]+", "$1***") + ": " + e);
        } finally {
            ex.close();
        }
    }

    // ── player_api.php ──────────────────────────────────────────────────────────────
    static void api(HttpExchange ex, Map<String, String> q, String base) throws IOException {
        String[] a = login(q.get("username"), q.get("password"));
        String action = q.getOrDefault("action", "");
        System.out.println("[iptv-stub] player_api " + (action.isEmpty() ? "login" : action) + " user=" + q.get("username")
                + (a == null ? " refused" : expired(a) ? " expired" : ""));
        if (action.isEmpty()) {
            json(ex, 200, new JSONObject().put("user_info", userInfo(a, q)).put("server_info", new JSONObject()
                    .put("url", base.substring(7).replaceAll(":\\d+$", "")).put("port", base.replaceAll(".*:", ""))
                    .put("server_protocol", "http").put("timezone", TZ.getId()).put("timestamp_now", now())
                    .put("time_now", TEXT.format(Instant.now()))));
            return;
        }
        if (a == null || expired(a)) {
            json(ex, a == null ? 401 : 403, new JSONObject().put("user_info", userInfo(a, q)));
            return;
        }
        String id = q.getOrDefault(action.equals("get_vod_info") ? "vod_id"
                : action.equals("get_series_info") ? "series_id" : "stream_id", "");
        Object out = switch (action) {
            case "get_live_categories", "get_vod_categories", "get_series_categories" -> categories(action.substring(4));
            case "get_live_streams" -> liveStreams(base);
            case "get_vod_streams" -> vodStreams(base);
            case "get_series" -> seriesList(base);
            case "get_vod_info" -> vodInfo(id, base);
            case "get_series_info" -> seriesInfo(id, base);
            case "get_short_epg" -> epg(id, Integer.parseInt(q.getOrDefault("limit", "4")), false);
            case "get_simple_data_table" -> epg(id, 0, true);
            default -> null;
        };
        if (out == null) json(ex, 404, new JSONObject().put("error", "unknown action or id"));
        else json(ex, 200, out);
    }

    static String[] login(String user, String pass) {
        for (String[] a : accounts) if (a[0].equals(user) && a[1].equals(pass)) return a;
        return null;
    }

    static long exp(String[] a) {
        return a[2].matches("[+-]\\d+d") ? STARTED + Long.parseLong(a[2].replace("d", "")) * 86400 : Long.parseLong(a[2]);
    }

    static boolean expired(String[] a) { return exp(a) < now(); }

    static JSONObject userInfo(String[] a, Map<String, String> q) {
        JSONObject u = new JSONObject().put("username", q.getOrDefault("username", "")).put("password", q.getOrDefault("password", ""));
        if (a == null) return u.put("auth", 0).put("status", "").put("message", "Invalid username or password");
        // The stub fixes active_cons at "0" and is_trial at "0" for every account, where a real
        // IPTV server reports the account's current number of open connections.
        return u.put("auth", 1).put("status", expired(a) ? "Expired" : "Active").put("exp_date", String.valueOf(exp(a)))
                .put("max_connections", a[3]).put("active_cons", "0").put("is_trial", "0").put("message", "")
                .put("allowed_output_formats", new JSONArray().put("ts"));
    }

    static JSONArray categories(String key) {
        JSONArray out = new JSONArray();
        for (JSONArray c : rows(key)) out.put(new JSONObject().put("category_id", c.getString(0)).put("category_name", c.getString(1)).put("parent_id", 0));
        return out;
    }

    static JSONArray liveStreams(String base) {
        JSONArray out = new JSONArray();
        for (JSONArray c : rows("channels")) out.put(new JSONObject().put("num", out.length() + 1).put("name", c.getString(1))
                .put("stream_type", radio(c) ? "radio_streams" : "live").put("stream_id", c.getInt(0))
                .put("stream_icon", base + "/img/logo/" + c.getInt(0) + ".png").put("epg_channel_id", "ch" + c.getInt(0))
                .put("added", String.valueOf(STARTED)).put("category_id", c.getString(2)).put("custom_sid", "")
                .put("direct_source", "").put("tv_archive", c.getInt(3) > 0 ? 1 : 0).put("tv_archive_duration", c.getInt(3)));
        return out;
    }

    static JSONArray vodStreams(String base) {
        JSONArray out = new JSONArray();
        for (JSONArray f : rows("films")) out.put(vod(f, base).put("num", out.length() + 1));
        return out;
    }

    static JSONObject vod(JSONArray f, String base) {
        return new JSONObject().put("name", f.getString(1)).put("stream_type", "movie").put("stream_id", f.getInt(0))
                .put("stream_icon", base + "/img/poster/" + f.getInt(0) + ".png").put("rating", f.getString(4))
                .put("rating_5based", Double.parseDouble(f.getString(4)) / 2).put("added", epoch(f.getString(5)))
                .put("is_adult", String.valueOf(f.getInt(6))).put("category_id", f.getString(2))
                .put("container_extension", f.getString(3)).put("custom_sid", "").put("direct_source", "");
    }

    static JSONObject vodInfo(String id, String base) {
        JSONArray f = find("films", id);
        if (f == null) return null;
        String img = base + "/img/poster/" + id + ".png";
        int min = f.getInt(9);
        JSONObject info = new JSONObject().put("name", f.getString(1)).put("plot", f.getString(11)).put("description", f.getString(11))
                .put("genre", f.getString(7)).put("cast", f.getString(10)).put("actors", f.getString(10))
                .put("releasedate", f.getString(8)).put("duration_secs", min * 60).put("duration", String.format("%02d:%02d:00", min / 60, min % 60))
                .put("rating", f.getString(4)).put("backdrop_path", new JSONArray().put(base + "/img/backdrop/" + id + ".png"))
                .put("movie_image", img).put("cover_big", img);
        JSONObject data = vod(f, base);
        for (String k : List.of("stream_type", "stream_icon", "rating", "rating_5based", "is_adult")) data.remove(k);
        return new JSONObject().put("info", info).put("movie_data", data);
    }

    static JSONArray seriesList(String base) {
        JSONArray out = new JSONArray();
        for (JSONArray s : rows("series")) out.put(series(s, base).put("num", out.length() + 1));
        return out;
    }

    static JSONObject series(JSONArray s, String base) {
        return new JSONObject().put("name", s.getString(1)).put("series_id", s.getInt(0))
                .put("cover", base + "/img/poster/" + s.getInt(0) + ".png").put("plot", s.getString(9)).put("cast", s.getString(8))
                .put("genre", s.getString(6)).put("releaseDate", s.getString(7)).put("last_modified", epoch(s.getString(5)))
                .put("rating", s.getString(4)).put("backdrop_path", new JSONArray().put(base + "/img/backdrop/" + s.getInt(0) + ".png"))
                .put("episode_run_time", "45").put("category_id", s.getString(2));
    }

    static JSONObject seriesInfo(String id, String base) {
        JSONArray s = find("series", id);
        if (s == null) return null;
        JSONArray seasons = new JSONArray(), counts = s.getJSONArray(10);
        JSONObject episodes = new JSONObject();
        for (int n = 1; n <= counts.length(); n++) {
            seasons.put(new JSONObject().put("season_number", n).put("id", n).put("name", "Sezonul " + n)
                    .put("episode_count", counts.getInt(n - 1)).put("cover", base + "/img/poster/" + id + ".png"));
            JSONArray list = new JSONArray();
            for (int e = 1; e <= counts.getInt(n - 1); e++)
                list.put(new JSONObject().put("id", String.valueOf(s.getInt(0) * 1000 + n * 100 + e)).put("episode_num", e)
                        .put("title", String.format("%s - S%02dE%02d", s.getString(1), n, e)).put("season", n)
                        .put("container_extension", s.getString(3)).put("added", epoch(s.getString(5))).put("direct_source", "")
                        .put("info", new JSONObject().put("duration_secs", 2700).put("duration", "00:45:00").put("plot", s.getString(9))));
            episodes.put(String.valueOf(n), list);
        }
        return new JSONObject().put("seasons", seasons).put("info", series(s, base)).put("episodes", episodes);
    }

    /** Programmes laid out from midnight (archive days, at least 1, ago) to midnight after tomorrow. */
    static JSONObject epg(String id, int limit, boolean table) {
        JSONArray c = find("channels", id);
        if (c == null) return null;
        JSONArray progs = cat.getJSONArray("programmes"), out = new JSONArray();
        int days = c.getInt(3);
        long now = now(), t = LocalDate.now(TZ).minusDays(Math.max(days, 1)).atStartOfDay(TZ).toEpochSecond();
        long end = LocalDate.now(TZ).plusDays(2).atStartOfDay(TZ).toEpochSecond();
        for (int i = c.getInt(0); t < end; i++) {
            JSONArray p = progs.getJSONArray(i % progs.length());
            long stop = t + p.getInt(1) * 60L;
            if ((table || stop > now) && (limit <= 0 || out.length() < limit))
                out.put(new JSONObject().put("id", id + "-" + t).put("epg_id", id).put("channel_id", "ch" + id).put("lang", "ro")
                        .put("title", b64(p.getString(0))).put("description", b64(p.getString(2) + " (" + c.getString(1) + ")"))
                        .put("start", TEXT.format(Instant.ofEpochSecond(t))).put("end", TEXT.format(Instant.ofEpochSecond(stop)))
                        .put("start_timestamp", String.valueOf(t)).put("stop_timestamp", String.valueOf(stop))
                        .put("now_playing", t <= now && now < stop ? 1 : 0)
                        .put("has_archive", days > 0 && stop <= now && t >= now - days * 86400L ? 1 : 0));
            t = stop;
        }
        return new JSONObject().put("epg_listings", out);
    }

    // ── media and art ───────────────────────────────────────────────────────────────
    /** /{live|movie|series}/u/p/{id}.{ext} and /timeshift/u/p/{minutes}/{yyyy-MM-dd:HH-mm}/{id}.ts */
    static void media(HttpExchange ex, String[] p) throws IOException {
        boolean shift = p.length == 6 && p[0].equals("timeshift");
        String last = p[p.length - 1];
        if ((p.length != 4 && !shift) || !last.contains(".")) { text(ex, 404, "not found"); return; }
        String[] a = login(p[1], p[2]);
        System.out.println("[iptv-stub] " + p[0] + " " + last + " user=" + p[1] + (a == null ? " refused" : ""));
        if (a == null || expired(a)) { text(ex, a == null ? 401 : 403, a == null ? "invalid credentials" : "account expired"); return; }
        String id = last.substring(0, last.lastIndexOf('.')), ext = last.substring(last.lastIndexOf('.') + 1);
        JSONArray row = switch (p[0]) {
            case "live" -> find("channels", id);
            // A timeshift request is checked against the channel's archive window only. The
            // minutes value is checked to be positive but otherwise ignored, and the clip served
            // is the live file from its start, not the asked programme.
            case "timeshift" -> archived(find("channels", id), p[3], p[4]);
            case "movie" -> find("films", id);
            case "series" -> episodeSeries(id);
            default -> null;
        };
        boolean live = p[0].equals("live") || shift;
        if (row == null || !ext.equals(live ? "ts" : row.getString(3))) { text(ex, 404, "no such stream"); return; }
        // The id is only checked for existence. Every live channel then streams the same live.ts
        // (radio channels get radio.ts), and every film or episode streams the same film.<ext>. A
        // real server sends each item's own media.
        String file = live ? (radio(row) ? "radio.ts" : "live.ts") : "film." + ext;
        String type = live ? (radio(row) ? "audio/mp2t" : "video/mp2t") : ext.equals("mp4") ? "video/mp4" : "video/x-matroska";
        file(ex, media.resolve(file), type);
    }

    /** The channel if it has a TV archive that covers the asked start; else null. */
    static JSONArray archived(JSONArray c, String minutes, String start) {
        if (c == null || c.getInt(3) <= 0 || !minutes.matches("\\d+") || Integer.parseInt(minutes) <= 0) return null;
        long t;
        try { t = Instant.from(SHIFT.parse(start)).getEpochSecond(); } catch (RuntimeException e) { return null; }
        return t < now() && t >= now() - c.getInt(3) * 86400L ? c : null;
    }

    /** The series row that holds episode id (series_id*1000 + season*100 + episode), or null. */
    static JSONArray episodeSeries(String id) {
        if (!id.matches("\\d{4,9}")) return null;
        long e = Long.parseLong(id);
        JSONArray s = find("series", String.valueOf(e / 1000));
        int season = (int) (e % 1000 / 100), ep = (int) (e % 100);
        return s != null && season >= 1 && season <= s.getJSONArray(10).length() && ep >= 1
                && ep <= s.getJSONArray(10).getInt(season - 1) ? s : null;
    }

    static void file(HttpExchange ex, Path f, String type) throws IOException {
        long len = Files.size(f), from = 0, to = len - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range == null ? "" : range);
        if (m.matches() && !(m.group(1) + m.group(2)).isEmpty()) {
            if (m.group(1).isEmpty()) from = Math.max(0, len - Long.parseLong(m.group(2)));
            else {
                from = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(to - from + 1));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        // Live and timeshift media are sent as a finite file of known length that honours Range.
        // The stream therefore ends when the file does, where a real live channel keeps streaming.
        ex.sendResponseHeaders(code, to - from + 1);
        try (InputStream in = Files.newInputStream(f); OutputStream out = ex.getResponseBody()) {
            in.skipNBytes(from);
            byte[] buf = new byte[65536];
            for (long left = to - from + 1; left > 0; ) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                out.write(buf, 0, n);
                left -= n;
            }
        }
    }

    /** /img/{logo|poster|backdrop}/{id}.png: a plain block of colour picked from the id. */
    static void image(HttpExchange ex, String[] p) throws IOException {
        // The art is a plain colour block sized by kind, made for any id, whether or not such a
        // channel, film or series exists. A real server links each item's actual artwork.
        if (p.length != 4 || !p[3].endsWith(".png")) { text(ex, 404, "not found"); return; }
        int w = p[2].equals("backdrop") ? 640 : 300, h = p[2].equals("poster") ? 450 : p[2].equals("backdrop") ? 360 : 300;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        var g = img.createGraphics();
        g.setColor(Color.getHSBColor((p[3].hashCode() & 255) / 255f, 0.45f, 0.55f));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        send(ex, 200, "image/png", b.toByteArray());
    }

    // ── helpers ─────────────────────────────────────────────────────────────────────
    static boolean radio(JSONArray channel) {
        JSONArray c = find("live_categories", channel.getString(2));
        return c != null && c.getString(1).toLowerCase().contains("radio");
    }

    static List<JSONArray> rows(String key) {
        List<JSONArray> out = new ArrayList<>();
        JSONArray all = cat.getJSONArray(key);
        for (int i = 0; i < all.length(); i++) out.add(all.getJSONArray(i));
        return out;
    }

    static JSONArray find(String key, String id) {
        for (JSONArray r : rows(key)) if (String.valueOf(r.get(0)).equals(id)) return r;
        return null;
    }

    static String epoch(String date) { return String.valueOf(LocalDate.parse(date).atStartOfDay(TZ).toEpochSecond()); }

    static String b64(String s) { return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }

    static long now() { return System.currentTimeMillis() / 1000; }

    static String env(String k, String d) { String v = System.getenv(k); return v == null || v.isBlank() ? d : v; }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static void json(HttpExchange ex, int code, Object body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void text(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
