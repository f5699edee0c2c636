/*
 * Stand-in for the IPTV portal and the PIN server that the app talks to, which can't be had here:
 * an Xtream-style player_api (account, live categories, live streams, short EPG), the PIN server,
 * the playlists and XMLTV guide it names, stream media, logos and the device heartbeat.
 * Every answer is computed from the data files beside this one (accounts.tsv, pins.tsv,
 * categories.tsv, streams.tsv, playlist*.m3u, guide.xml, sample.wav, logos/).
 * Run from the project's root: java stubs/portal/PortalServer.java [port]   (127.0.0.1, default 8090)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

public class PortalServer {
    static final Path DIR = Path.of(System.getProperty("portal.data", "stubs/portal"));
    /** Distinct X-Device-ID values seen per account, for its device limit. */
    static final Map<String, Set<String>> DEVICES = new ConcurrentHashMap<>();
    static final Pattern TIME = Pattern.compile("(start|stop)=\"(\\d{14} [+-]\\d{4})\"");
    static final Pattern PROGRAMME = Pattern.compile(
        "<programme start=\"([^\"]+)\" stop=\"([^\"]+)\" channel=\"([^\"]+)\"><title>([^<]*)</title>(?:<desc>([^<]*)</desc>)?");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", PortalServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("Portal stand-in listening on http://127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            if (path.equals("/player_api.php")) {
                if (q.get("password") == null) pinServer(ex, q.get("username"), base);
                else playerApi(ex, q, base);
            } else if (path.equals("/api/device/heartbeat/")) {
                boolean valid = q.containsKey("pin") ? activePin(q.get("pin")) != null
                    : active(account(q.get("username"), q.get("password")));
                send(ex, valid ? 200 : 401, "application/json", (valid ? "{\"status\":\"ok\"}" : "{\"status\":\"denied\"}").getBytes());
            } else if (path.startsWith("/live/")) {
                String[] parts = path.split("/");
                String id = parts.length == 5 ? parts[4].replaceAll("\\..*$", "") : "";
                if (!active(account(parts.length > 3 ? parts[2] : "", parts.length > 3 ? parts[3] : ""))) send(ex, 401, "text/plain", "denied".getBytes());
                else if (find("streams.tsv", id) == null) send(ex, 404, "text/plain", "no such stream".getBytes());
                else send(ex, 200, "audio/wav", Files.readAllBytes(DIR.resolve("sample.wav")));
            } else if (path.startsWith("/playlist/")) {
                String name = Path.of(path).getFileName().toString();
                String[] pin = activePin(q.get("pin"));
                if (pin == null || !List.of(pin[2].split(",")).contains(name)) send(ex, 401, "text/plain", "denied".getBytes());
                else send(ex, 200, "audio/x-mpegurl", read(name).replace("{base}", base).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/epg.xml.gz")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
                    gzip.write(guide().getBytes(StandardCharsets.UTF_8));
                }
                send(ex, 200, "application/gzip", bytes.toByteArray());
            } else if (path.startsWith("/logos/") || path.startsWith("/media/")) {
                Path file = DIR.resolve(path.startsWith("/logos/") ? "logos" : ".").resolve(Path.of(path).getFileName());
                if (Files.isRegularFile(file)) send(ex, 200, path.endsWith(".png") ? "image/png" : "audio/wav", Files.readAllBytes(file));
                else send(ex, 404, "text/plain", "not found".getBytes());
            } else {
                send(ex, 404, "text/plain", "not found".getBytes());
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes());
        }
    }

    static void playerApi(HttpExchange ex, Map<String, String> q, String base) throws Exception {
        String[] account = account(q.get("username"), q.get("password"));
        String action = q.get("action");
        if (action == null) {
            if (account == null) {
                json(ex, 200, "{\"user_info\":{\"auth\":0}}");
            } else if (active(account) && !admitDevice(account, ex.getRequestHeaders().getFirst("X-Device-ID"))) {
                json(ex, 200, "{\"user_info\":{\"auth\":0,\"status\":\"Max Connections Reached\"},\"error\":\"max_devices_reached\"}");
            } else {
                // Only user_info is returned. Xtream-style servers also send a server_info object
                // with the server's URL, ports and time.
                json(ex, 200, "{\"user_info\":{\"username\":" + str(account[0]) + ",\"auth\":1,\"status\":\""
                    + (active(account) ? "Active" : "Expired") + "\",\"exp_date\":\"" + account[2]
                    + "\",\"max_connections\":\"" + account[3] + "\"}}");
            }
            return;
        }
        if (!active(account)) {
            json(ex, 401, "{\"user_info\":{\"auth\":0}}");
            return;
        }
        switch (action) {
            case "get_live_categories" -> json(ex, 200, rows("categories.tsv").stream()
                .map(c -> "{\"category_id\":" + str(c[0]) + ",\"category_name\":" + str(c[1]) + ",\"parent_id\":0}")
                .collect(Collectors.joining(",", "[", "]")));
            case "get_live_streams" -> json(ex, 200, rows("streams.tsv").stream()
                .map(s -> "{\"stream_id\":" + s[0] + ",\"name\":" + str(s[1]) + ",\"stream_type\":\"live\",\"stream_icon\":"
                    + str(base + "/logos/" + s[5]) + ",\"category_id\":" + str(s[2]) + ",\"epg_channel_id\":" + str(s[3])
                    + ",\"container_extension\":" + str(s[4]) + "}")
                .collect(Collectors.joining(",", "[", "]")));
            case "get_short_epg" -> {
                String[] stream = find("streams.tsv", q.getOrDefault("stream_id", ""));
                int limit = Integer.parseInt(q.getOrDefault("limit", "4"));
                long now = System.currentTimeMillis();
                List<String> listings = new ArrayList<>();
                Matcher m = PROGRAMME.matcher(guide());
                while (stream != null && m.find() && listings.size() < limit) {
                    long start = parseTime(m.group(1)), stop = parseTime(m.group(2));
                    if (!m.group(3).equals(stream[3]) || stop <= now) continue;
                    listings.add("{\"title\":" + str(b64(m.group(4))) + ",\"description\":" + str(b64(m.group(5) == null ? "" : m.group(5)))
                        + ",\"start_timestamp\":" + start / 1000 + ",\"stop_timestamp\":" + stop / 1000 + "}");
                }
                json(ex, 200, "{\"epg_listings\":[" + String.join(",", listings) + "]}");
            }
            default -> json(ex, 400, "{\"error\":\"unknown action\"}");
        }
    }

    static void pinServer(HttpExchange ex, String pin, String base) throws IOException {
        String[] row = find("pins.tsv", pin == null ? "" : pin);
        if (row == null) {
            json(ex, 200, "{\"user_info\":{\"auth\":0}}");
        } else if (!unexpired(row, 1)) {
            json(ex, 200, "{\"status\":\"expired\",\"user_info\":{\"auth\":\"0\",\"exp_date\":\"" + row[1] + "\"}}");
        } else {
            String playlists = List.of(row[2].split(",")).stream()
                .map(name -> str(base + "/playlist/" + name + "?pin=" + pin)).collect(Collectors.joining(","));
            json(ex, 200, "{\"status\":\"success\",\"user_info\":{\"auth\":\"1\",\"exp_date\":\"" + row[1]
                + "\"},\"playlist_url\":[" + playlists + "],\"epg_url\":" + str(base + "/epg.xml.gz") + "}");
        }
    }

    /** The guide with every programme moved by whole hours so that the first ones start at the current hour. */
    static String guide() throws Exception {
        long shift = System.currentTimeMillis() / 3_600_000L * 3_600_000L - parseTime("20000101000000 +0000");
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Matcher m = TIME.matcher(read("guide.xml"));
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(out, m.group(1) + "=\"" + format.format(parseTime(m.group(2)) + shift) + "\"");
        }
        return m.appendTail(out).toString();
    }

    static long parseTime(String value) throws Exception {
        return new SimpleDateFormat("yyyyMMddHHmmss Z").parse(value).getTime();
    }

    static boolean admitDevice(String[] account, String deviceId) {
        Set<String> seen = DEVICES.computeIfAbsent(account[0], k -> ConcurrentHashMap.newKeySet());
        synchronized (seen) {
            if (deviceId == null || seen.contains(deviceId)) return true;
            if (seen.size() >= Integer.parseInt(account[3])) return false;
            return seen.add(deviceId);
        }
    }

    static String[] account(String user, String pass) throws IOException {
        String[] row = find("accounts.tsv", user == null ? "" : user);
        return row != null && row[1].equals(pass) ? row : null;
    }

    static boolean active(String[] account) {
        return unexpired(account, 2);
    }

    static String[] activePin(String pin) throws IOException {
        String[] row = find("pins.tsv", pin == null ? "" : pin);
        return unexpired(row, 1) ? row : null;
    }

    /** Whether the row's exp_date column (epoch seconds) lies in the future. */
    static boolean unexpired(String[] row, int column) {
        return row != null && Long.parseLong(row[column]) * 1000L > System.currentTimeMillis();
    }

    static String[] find(String file, String key) throws IOException {
        return rows(file).stream().filter(r -> r[0].equals(key)).findFirst().orElse(null);
    }

    static List<String[]> rows(String file) throws IOException {
        return read(file).lines().filter(l -> !l.isBlank() && !l.startsWith("#")).map(l -> l.split("\t")).toList();
    }

    static String read(String file) throws IOException {
        return Files.readString(DIR.resolve(file));
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    static String str(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void json(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
