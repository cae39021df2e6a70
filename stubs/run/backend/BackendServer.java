/* Stands in for the app's backend API: answers from JSON files in a data folder, on 127.0.0.1. */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {
    private static final String JSON = "application/json; charset=utf-8";
    private static final Map<String, Set<String>> FAVORITES = new HashMap<>();
    private static HttpServer server;
    private static ExecutorService executor;
    private static volatile File data;

    public static synchronized void start(File dataDir, int port) {
        if (server != null && server.getAddress().getPort() != port) {
            stop();
        }
        data = dataDir;
        synchronized (FAVORITES) {
            FAVORITES.clear();
        }
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", BackendServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdown();
            server = null;
        }
    }

    public static void main(String[] args) {
        File dir = new File(args.length > 0 ? args[0] : "stubs/backend-data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8642;
        start(dir, port);
        System.out.println("Backend on http://127.0.0.1:" + port + "/ from " + dir);
    }

    private static void handle(HttpExchange ex) throws IOException {
        int status;
        try {
            List<String> p = new ArrayList<>();
            for (String s : ex.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) {
                    p.add(URLDecoder.decode(s.replace("+", "%2B"), UTF_8));
                }
            }
            status = route(ex, p);
        } catch (NoSuchFileException e) {
            status = text(ex, 404, "Not found");
        } catch (Exception e) {
            status = text(ex, 500, String.valueOf(e));
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " "
                + status);
    }

    private static int route(HttpExchange ex, List<String> p) throws IOException {
        int n = p.size();
        String a = n > 0 ? p.get(0) : "";
        String b = n > 1 ? p.get(1) : "";
        if (n == 3 && a.equals("api") && b.equals("road_speeds")) {
            return select(ex, "level", Set.of(p.get(2)));
        }
        if (a.equals("favorites")) {
            synchronized (FAVORITES) {
                if (n == 2) {
                    return select(ex, "road_name", FAVORITES.getOrDefault(b, Set.of()));
                }
                if (n == 4 && b.equals("add")) {
                    if (roads().stream().noneMatch(r -> p.get(2).equals(r.get("road_name")))) {
                        return text(ex, 404, "没有这条道路：" + p.get(2));
                    }
                    FAVORITES.computeIfAbsent(p.get(3), k -> new LinkedHashSet<>()).add(p.get(2));
                    return text(ex, 200, "OK");
                }
                if (n == 4 && b.equals("delete")) {
                    Set<String> fav = FAVORITES.get(p.get(2));
                    return fav != null && fav.remove(p.get(3)) ? text(ex, 200, "OK")
                            : text(ex, 404, "未收藏：" + p.get(3));
                }
            }
        }
        if (n == 3 && (a.equals("api") && b.equals("restriction")
                || a.equals("restriction") && b.equals("page"))) {
            @SuppressWarnings("unchecked")
            Map<String, Object> all = (Map<String, Object>) read("restrictions.json");
            String plate = p.get(2);
            Object e = all.getOrDefault(plate,
                    all.getOrDefault(plate.substring(plate.length() - 1), all.get("default")));
            if (e == null) {
                return text(ex, 404, "Not found");
            }
            if (a.equals("api")) {
                return json(ex, e);
            }
            StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head>"
                    + "<meta charset=\"utf-8\"><title>限行信息</title></head><body><h2>")
                    .append(esc(plate)).append("</h2>");
            List<?> msgs = (List<?>) ((Map<?, ?>) e).get("messages");
            if (msgs == null || msgs.isEmpty()) {
                h.append("<p>您的车牌不在今日限行范围内</p>");
            } else {
                for (Object m : msgs) {
                    h.append("<p>").append(esc(String.valueOf(m))).append("</p>");
                }
            }
            h.append("</body></html>");
            return send(ex, 200, "text/html; charset=utf-8", h.toString().getBytes(UTF_8));
        }
        String path = String.join("/", p);
        File f = new File(data, path + ".json");
        if (!f.isFile()) {
            f = new File(data, path);
        }
        if (n == 0 || path.contains("..") || !f.isFile()) {
            return text(ex, 404, "Not found");
        }
        return send(ex, 200, f.getName().endsWith(".json") ? JSON : "application/octet-stream",
                Files.readAllBytes(f.toPath()));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<?, ?>> roads() throws IOException {
        return (List<Map<?, ?>>) read("roads.json");
    }

    private static int select(HttpExchange ex, String key, Set<String> values) throws IOException {
        List<Object> out = new ArrayList<>();
        for (Map<?, ?> r : roads()) {
            if (values.contains(String.valueOf(r.get(key)))) {
                out.add(r);
            }
        }
        return json(ex, out);
    }

    private static Object read(String name) throws IOException {
        return parse(Files.readString(new File(data, name).toPath()), new int[1]);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static int json(HttpExchange ex, Object o) throws IOException {
        return send(ex, 200, JSON, write(o, new StringBuilder()).toString().getBytes(UTF_8));
    }

    private static int text(HttpExchange ex, int status, String s) throws IOException {
        return send(ex, status, "text/plain; charset=utf-8", s.getBytes(UTF_8));
    }

    private static int send(HttpExchange ex, int status, String type, byte[] body)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
        return status;
    }

    private static Object parse(String s, int[] i) {
        char c = skip(s, i);
        if (c == '{' || c == '[') {
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            i[0]++;
            while (skip(s, i) != (c == '{' ? '}' : ']')) {
                if (c == '{') {
                    String k = (String) parse(s, i);
                    skip(s, i);
                    i[0]++;
                    m.put(k, parse(s, i));
                } else {
                    l.add(parse(s, i));
                }
                if (skip(s, i) == ',') {
                    i[0]++;
                }
            }
            i[0]++;
            return c == '{' ? m : l;
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            while ((c = s.charAt(++i[0])) != '"') {
                if (c == '\\') {
                    c = s.charAt(++i[0]);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i[0] + 1, i[0] + 5), 16);
                        i[0] += 4;
                    } else {
                        c = c == 'n' ? '\n' : c == 't' ? '\t' : c;
                    }
                }
                b.append(c);
            }
            i[0]++;
            return b.toString();
        }
        int st = i[0];
        while (i[0] < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(i[0])) < 0) {
            i[0]++;
        }
        String w = s.substring(st, i[0]);
        return w.equals("null") ? null
                : w.equals("true") || w.equals("false") ? Boolean.valueOf(w) : new BigDecimal(w);
    }

    private static char skip(String s, int[] i) {
        while (Character.isWhitespace(s.charAt(i[0]))) {
            i[0]++;
        }
        return s.charAt(i[0]);
    }

    private static StringBuilder write(Object o, StringBuilder b) {
        if (o instanceof Map) {
            b.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                write(e.getKey(), b).append(':');
                write(e.getValue(), b).append(',');
            }
            return trim(b).append('}');
        }
        if (o instanceof List) {
            b.append('[');
            for (Object v : (List<?>) o) {
                write(v, b).append(',');
            }
            return trim(b).append(']');
        }
        if (o instanceof String) {
            b.append('"');
            for (char c : ((String) o).toCharArray()) {
                b.append(c == '"' || c == '\\' ? "\\" : "").append(c);
            }
            return b.append('"');
        }
        return b.append(o);
    }

    private static StringBuilder trim(StringBuilder b) {
        if (b.charAt(b.length() - 1) == ',') {
            b.setLength(b.length() - 1);
        }
        return b;
    }
}
