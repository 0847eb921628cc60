/*
 * STAND-IN for the SDK's servers (analytics, campaigns, push metadata, feedback form), which
 * cannot be had here. A small HTTP server on this machine, JDK only, that keeps what it is sent
 * and answers from it:
 *   /i/V1/initialize                      registers the device          -> {"result":"success"}
 *   /o/profile                            GET: the profiles it holds for the device_id or userid
 *                                         in args ("[]" when none); POST: a profile or an array
 *                                         of profiles to hold
 *   /i/V1/campaigns/bulkResponse          keeps the campaign responses  -> {"result":"success"}
 *   /i/V1/updateAppMetaData,
 *   /i/V1/updateDeviceMetaData            merge args into the device's metadata -> {"result":"Success"}
 *   /i                                    keeps sessions and events     -> {"result":"Success"}
 *   /feedbackform                         a plain page
 *   anything else                         a file from the files folder, if one was given (the
 *                                         campaign and notification images), sent as
 *                                         application/octet-stream: under Robolectric java.net is
 *                                         the JDK's, whose URLConnection.getContent turns image/*
 *                                         into an image producer, where Android hands back the
 *                                         stream that the SDK reads
 * It prints each request it handles. Run it as
 *   java stubs/ServerStandIn.java [port] [profiles.json] [files folder]
 * and point the SDK at it with -Dvelverix.server=http://127.0.0.1:PORT, or start it in-process
 * with ServerStandIn.start.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServerStandIn {
    private final HttpServer server;
    private final File files;
    private final List<Map<String, Object>> profiles = new ArrayList<>();
    private final Map<String, List<Map<String, String>>> received = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> metadata = new LinkedHashMap<>();

    private ServerStandIn(int port, File files) throws IOException {
        this.files = files;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        ServerStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
                args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null);
        System.out.println("stand-in listening on " + standIn.url());
    }

    /** Port 0 takes a free port; the profiles file and the files folder may be null. */
    public static ServerStandIn start(int port, String profilesFile, String filesFolder) throws IOException {
        ServerStandIn standIn = new ServerStandIn(port, filesFolder == null ? null : new File(filesFolder));
        if (profilesFile != null) {
            standIn.addProfiles(Files.readString(new File(profilesFile).toPath()));
        }
        return standIn;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Holds a profile, or each profile of an array. */
    @SuppressWarnings("unchecked")
    public synchronized void addProfiles(String json) {
        Object parsed = new Json(json).value();
        if (parsed instanceof List) {
            for (Object profile : (List<Object>) parsed) {
                profiles.add((Map<String, Object>) profile);
            }
        } else {
            profiles.add((Map<String, Object>) parsed);
        }
    }

    /** The decoded query parameters of each request to path, oldest first. */
    public synchronized List<Map<String, String>> requests(String path) {
        return new ArrayList<>(received.getOrDefault(path, new ArrayList<>()));
    }

    /** What the metadata uploads of a device add up to. */
    public synchronized Map<String, Object> metadata(String deviceId) {
        return new LinkedHashMap<>(metadata.getOrDefault(deviceId, new LinkedHashMap<>()));
    }

    @SuppressWarnings("unchecked")
    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        System.out.println("stand-in: " + exchange.getRequestMethod() + " " + path + " " + params);
        received.computeIfAbsent(path, p -> new ArrayList<>()).add(params);
        String args = params.getOrDefault("args", "{}");
        switch (path) {
            case "/i/V1/initialize":
            case "/i/V1/campaigns/bulkResponse":
                answer(exchange, 200, "{\"result\":\"success\"}");
                break;
            case "/i/V1/updateAppMetaData":
            case "/i/V1/updateDeviceMetaData":
                metadata.computeIfAbsent(params.getOrDefault("device_id", ""), d -> new LinkedHashMap<>())
                        .putAll((Map<String, Object>) new Json(args).value());
                answer(exchange, 200, "{\"result\":\"Success\"}");
                break;
            case "/i":
                answer(exchange, 200, "{\"result\":\"Success\"}");
                break;
            case "/o/profile":
                if (exchange.getRequestMethod().equals("POST")) {
                    addProfiles(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    answer(exchange, 200, "{\"result\":\"success\"}");
                    break;
                }
                Map<String, Object> user = (Map<String, Object>) new Json(args).value();
                List<Object> found = new ArrayList<>();
                for (Map<String, Object> profile : profiles) {
                    Object did = profile.get("did");
                    if (did != null && (did.equals(user.get("device_id")) || did.equals(user.get("userid")))) {
                        found.add(profile);
                    }
                }
                answer(exchange, 200, Json.write(found));
                break;
            case "/feedbackform":
                answer(exchange, 200, "<html><body><h1>Feedback</h1><p>The feedback form.</p></body></html>");
                break;
            default:
                File file = files == null ? null : new File(files, path);
                if (file != null && file.isFile()) {
                    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    exchange.sendResponseHeaders(200, file.length());
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file.toPath(), out);
                    }
                } else {
                    answer(exchange, 404, "not found");
                }
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Just enough JSON: objects, arrays, strings, numbers, true, false and null. */
    static class Json {
        private final String text;
        private int at = 0;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skipSpace();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                while (next() != '}') {
                    at--;
                    String key = (String) value();
                    next();
                    map.put(key, value());
                    if (next() != ',') {
                        at--;
                    }
                }
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                while (next() != ']') {
                    at--;
                    list.add(value());
                    if (next() != ',') {
                        at--;
                    }
                }
                return list;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                while ((c = text.charAt(++at)) != '"') {
                    if (c == '\\') {
                        c = text.charAt(++at);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(text.substring(at + 1, at + 5), 16);
                            at += 4;
                        } else if ("bfnrt".indexOf(c) >= 0) {
                            c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                        }
                    }
                    sb.append(c);
                }
                at++;
                return sb.toString();
            }
            int start = at;
            while (at < text.length() && ",}] \n\r\t".indexOf(text.charAt(at)) < 0) {
                at++;
            }
            String word = text.substring(start, at);
            if (word.equals("true") || word.equals("false")) {
                return Boolean.valueOf(word);
            }
            if (word.equals("null")) {
                return null;
            }
            return word.contains(".") || word.contains("e") ? (Object) Double.valueOf(word) : (Object) Long.valueOf(word);
        }

        private char next() {
            skipSpace();
            return text.charAt(at++);
        }

        private void skipSpace() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }

        @SuppressWarnings("unchecked")
        static String write(Object value) {
            if (value instanceof Map) {
                StringBuilder sb = new StringBuilder("{");
                for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                    sb.append(sb.length() > 1 ? "," : "").append(write(e.getKey())).append(':').append(write(e.getValue()));
                }
                return sb.append('}').toString();
            }
            if (value instanceof List) {
                StringBuilder sb = new StringBuilder("[");
                for (Object item : (List<Object>) value) {
                    sb.append(sb.length() > 1 ? "," : "").append(write(item));
                }
                return sb.append(']').toString();
            }
            if (value instanceof String) {
                StringBuilder sb = new StringBuilder("\"");
                for (char c : ((String) value).toCharArray()) {
                    sb.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
                return sb.append('"').toString();
            }
            return String.valueOf(value);
        }
    }
}
