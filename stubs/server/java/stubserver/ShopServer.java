// Stand-in for the shop's back-end server (the real one can't be had here): HTTP, forms and routing.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;

public class ShopServer {
    private final HttpServer http;
    private final Store store;

    private ShopServer(int port, String seedJson) throws IOException {
        try {
            store = new Store(new JSONObject(seedJson));
        } catch (org.json.JSONException e) {
            throw new IOException("bad seed: " + e.getMessage(), e);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on the given port (0 = any free one) with the default seed. */
    public static ShopServer start(int port) throws IOException {
        return start(port, null);
    }

    /** seedPath null: stubs/server/seed.json under the working directory, else seed.json on the class path. */
    public static ShopServer start(int port, String seedPath) throws IOException {
        File file = new File(seedPath != null ? seedPath : "stubs/server/seed.json");
        if (seedPath != null || file.isFile()) {
            return new ShopServer(port, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        try (InputStream in = ShopServer.class.getResourceAsStream("/seed.json")) {
            if (in == null) throw new IOException("seed.json not found");
            return new ShopServer(port, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ShopServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("Shop stand-in listening on " + server.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            // Both forms are answered: <base>/api/v2/<action> and <base>/<action>.
            if (path.startsWith("/api/v2/")) path = path.substring(7);
            path = path.replaceAll("^/+|/+$", "");
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + port());
            Map<String, String> form = new LinkedHashMap<>();
            parseUrlEncoded(ex.getRequestURI().getRawQuery(), form);
            if (ex.getRequestMethod().equals("POST")) {
                byte[] body = ex.getRequestBody().readAllBytes();
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("multipart/form-data")) {
                    parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), form);
                } else {
                    parseUrlEncoded(new String(body, StandardCharsets.UTF_8), form);
                }
                String reply;
                synchronized (store) {
                    reply = store.post(path, form, base).toString();
                }
                send(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("autologin")) {
                autologin(ex, form);
            } else if (path.startsWith("assets/")) {
                send(ex, 200, "image/png", placeholderPng(path));
            } else {
                String page;
                synchronized (store) {
                    page = path.startsWith("outbox/") ? store.outbox(path.substring(7)).toString()
                            : store.page(path, cookie(ex, "session"), base);
                }
                send(ex, 200, path.startsWith("outbox/") ? "application/json; charset=utf-8" : "text/html; charset=utf-8",
                        page.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            String msg = JSONObject.quote("Kesalahan server: " + e);
            send(ex, 200, "application/json; charset=utf-8",
                    ("{\"success\":false,\"message\":" + msg + "}").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Web pages log in here: a session cookie, then a redirect to the Base64-encoded target. */
    private void autologin(HttpExchange ex, Map<String, String> q) throws IOException {
        // '+' of the Base64 text may arrive as a space when the query is not percent-encoded.
        String redirect = q.getOrDefault("redirect", "").replace(' ', '+').replaceAll("\\s", "");
        String target;
        try {
            target = new String(Base64.getMimeDecoder().decode(redirect), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            target = "/";
        }
        boolean valid;
        synchronized (store) {
            valid = store.auth(q.get("auth_username"), q.get("auth_token")) != null;
        }
        if (valid) ex.getResponseHeaders().add("Set-Cookie", "session=" + q.get("auth_username") + ":" + q.get("auth_token") + "; Path=/");
        ex.getResponseHeaders().add("Location", target.isEmpty() ? "/" : target);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private static String cookie(HttpExchange ex, String name) {
        String all = ex.getRequestHeaders().getFirst("Cookie");
        if (all == null) return null;
        for (String part : all.split(";\\s*")) {
            if (part.startsWith(name + "=")) return part.substring(name.length() + 1);
        }
        return null;
    }

    /** A plain one-colour square, its colour taken from the file name, for any image under assets/. */
    private static byte[] placeholderPng(String name) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        fill(img, 0, 0, 64, 64, (name.hashCode() & 0x7f7f7f) | 0x303030);
        return png(img);
    }

    /** Base64 PNG of the digits of a security code, drawn as seven-segment figures. */
    static String captchaPng(String code) {
        int[] digits = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};
        int[][] segments = {{2, 0, 12, 3}, {14, 2, 3, 14}, {14, 18, 3, 14}, {2, 30, 12, 3}, {0, 18, 3, 14}, {0, 2, 3, 14}, {2, 15, 12, 3}};
        BufferedImage img = new BufferedImage(24 * code.length() + 8, 42, BufferedImage.TYPE_INT_RGB);
        fill(img, 0, 0, img.getWidth(), img.getHeight(), 0xffffff);
        for (int i = 0; i < code.length(); i++) {
            int bits = digits[code.charAt(i) - '0'];
            for (int s = 0; s < 7; s++) {
                int[] r = segments[s];
                if ((bits >> s & 1) != 0) fill(img, 6 + 24 * i + r[0], 4 + r[1], r[2], r[3], 0x202060);
            }
        }
        return Base64.getEncoder().encodeToString(png(img));
    }

    private static void fill(BufferedImage img, int x0, int y0, int w, int h, int rgb) {
        for (int y = y0; y < y0 + h; y++) for (int x = x0; x < x0 + w; x++) img.setRGB(x, y, rgb);
    }

    private static byte[] png(BufferedImage img) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void parseUrlEncoded(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                into.put(key, value);
            }
        }
    }

    /** Text parts become fields; a file part keeps its size under its name (the content is not kept). */
    static void parseMultipart(byte[] body, String boundary, Map<String, String> into) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary.replace("\"", ""))) {
            int split = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (split < 0 || nameAt < 0 || nameAt > split) continue;
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(split + 4).replaceAll("\r\n$", "");
            boolean file = part.substring(0, split).contains("filename=");
            into.put(name, file ? String.valueOf(value.length())
                    : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }
}
