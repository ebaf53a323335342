/*
 * Stand-in for the publisher's web server (billing, licence, version check, notifications and
 * the legal page). It listens on 127.0.0.1:80 (http) and 127.0.0.1:443 (https) in this JVM; the
 * hosts file in stubs/ points the publisher's host names here. Each answer is computed from the
 * request and from the data in stubs/data (system property publisher.data); purchases are kept
 * in memory for the life of the JVM.
 */
package publisher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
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
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PublisherServer implements HttpHandler {

    /** The word a billing server answers for an id it never issued. */
    static final String UNKNOWN_ID = "ERR_UID";

    /** Set by tests alone: whether the store's receipt verification accepts a purchase. */
    static boolean verifyOk = false;

    private static boolean started;

    /** Issued ids and, for each, the item codes registered and not yet reported. */
    private final Map<String, List<String>> pending = new HashMap<String, List<String>>();
    /** For each id, the unlock items it owns. */
    private final Map<String, Set<String>> unlocked = new HashMap<String, Set<String>>();

    private PublisherServer() {
    }

    /** Starts the server once for this JVM. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        PublisherServer handler = new PublisherServer();
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "publisher-server");
            t.setDaemon(true);
            return t;
        });
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        http.createContext("/", handler);
        http.setExecutor(executor);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", handler);
        https.setExecutor(executor);

        http.start();
        https.start();
        started = true;
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("publisher.keystore"))) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        try (InputStream body = exchange.getRequestBody()) {
            parse(new String(body.readAllBytes(), StandardCharsets.UTF_8), params);
        }
        String answer;
        try {
            answer = answer(exchange.getRequestURI().getPath(), params);
        } catch (IOException e) {
            answer = null;
        }
        byte[] bytes = answer == null ? "Not Found".getBytes(StandardCharsets.UTF_8) : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                exchange.getRequestURI().getPath().endsWith(".html") ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static Path data(String name) {
        return Paths.get(System.getProperty("publisher.data", "stubs/data"), name);
    }

    /** The answer for a path, or null for 404. */
    private synchronized String answer(String path, Map<String, String> p) throws IOException {
        switch (path) {
        case "/app/item/getuuid.php": {
            String id = UUID.randomUUID().toString().replace("-", "");
            pending.put(id, new ArrayList<String>());
            unlocked.put(id, new LinkedHashSet<String>());
            return id;
        }
        case "/app/item/getitemlist.php":
            return Files.exists(data("items.txt")) ? Files.readString(data("items.txt")).trim() : "ERR";
        case "/app/item/paymentreg.php": {
            List<String> list = pending.get(p.get("u_id"));
            if (list == null) {
                return UNKNOWN_ID;
            }
            for (String code : p.getOrDefault("item_code", "").split(",")) {
                if (!code.isEmpty()) {
                    list.add(code);
                }
            }
            return "OK";
        }
        case "/app/item/paymentcheck.php":
            return paymentCheck(p.get("u_id"));
        case "/app/item/in_app_verify.php":
            return verifyOk ? "OK" : "NG";
        case "/link/certify.php":
            return "0";	// the licence server refuses every device
        case "/smartphone_app_management/ver_check.php":
            return versionCheck(p.get("current_versioncode"));
        case "/link/notify/get.php":
            return Files.exists(data("notify.txt")) ? Files.readString(data("notify.txt")).trim() : "";
        case "/asct/asct.html":
            return Files.exists(data("asct.html")) ? Files.readString(data("asct.html")) : null;
        default:
            return null;
        }
    }

    /** item code -> point: over 0 points, 0 an unlock item, -1 an item bought many times. */
    private static Map<String, Integer> items() throws IOException {
        Map<String, Integer> items = new LinkedHashMap<String, Integer>();
        if (Files.exists(data("items.txt"))) {
            for (String entry : Files.readString(data("items.txt")).trim().split(",")) {
                String[] f = entry.split("=");
                if (f.length == 3) {
                    items.put(f[0], Integer.parseInt(f[2]));
                }
            }
        }
        return items;
    }

    /** "points[:DATAOK1,unlock items][:DATAOK2,items bought many times]", reporting each purchase once. */
    private String paymentCheck(String id) throws IOException {
        List<String> list = pending.get(id);
        if (list == null) {
            return UNKNOWN_ID;
        }
        Map<String, Integer> items = items();
        Set<String> unlock = unlocked.get(id);
        List<String> many = new ArrayList<String>();
        int points = 0;
        for (String code : list) {
            Integer point = items.get(code);
            if (point == null) {
                continue;
            }
            if (point > 0) {
                points += point;
            } else if (point == 0) {
                unlock.add(code);
            } else {
                many.add(code);
            }
        }
        list.clear();
        StringBuilder answer = new StringBuilder().append(points);
        if (!unlock.isEmpty()) {
            answer.append(":DATAOK1,").append(String.join(",", unlock));
        }
        if (!many.isEmpty()) {
            answer.append(":DATAOK2,").append(String.join(",", many));
        }
        return answer.toString();
    }

    private static String versionCheck(String versionCode) throws IOException {
        Properties latest = new Properties();
        try (InputStream in = Files.newInputStream(data("version.properties"))) {
            latest.load(in);
        }
        int current;
        try {
            current = Integer.parseInt(versionCode);
        } catch (NumberFormatException e) {
            return "ERROR";
        }
        if (current >= Integer.parseInt(latest.getProperty("versioncode"))) {
            return "SAME";
        }
        return (Boolean.parseBoolean(latest.getProperty("forced")) ? "T" : "F") + latest.getProperty("url");
    }
}
