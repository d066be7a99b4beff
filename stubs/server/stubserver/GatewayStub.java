/*
 * Stand-in for the gateway (gateway.example) and the signature site (pssignature.example), which
 * can't be had here. One HTTPS server on 127.0.0.1:443 answers for both names with the key in
 * stub.p12 (password "changeit"), from data.properties beside it. The JVM reaches it through
 * -Djdk.net.hosts.file=stubs/server/hosts and -Djavax.net.ssl.trustStore=stubs/server/stub.p12.
 *
 * On its own (port 443 needs root):  java stubs/server/stubserver/GatewayStub.java stubs/server
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GatewayStub {

    private static final String STARTED = "stubserver.started";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String DOWNLOAD = "/download/";

    private final Path dir;
    private final Properties data = new Properties();

    private GatewayStub(Path dir) throws Exception {
        this.dir = dir;
        try (Reader reader = Files.newBufferedReader(dir.resolve("data.properties"), StandardCharsets.UTF_8)) {
            data.load(reader);
        }
    }

    public static void main(String[] args) throws Exception {
        start(Paths.get(args.length > 0 ? args[0] : "stubs/server"));
        System.out.println("Stub gateway and signature site on https://127.0.0.1:443");
    }

    /** Starts the server once per JVM (tests run in several class loaders, one port). */
    public static synchronized void ensureStarted() throws Exception {
        if (System.getProperty(STARTED) == null) {
            start(Paths.get("stubs/server"));
            System.setProperty(STARTED, "true");
        }
    }

    private static void start(Path dir) throws Exception {
        GatewayStub stub = new GatewayStub(dir);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("stub.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", stub::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        try {
            if (host.equals("gateway.example") && path.equals("/authenticate/")) {
                send(exchange, 200, "application/json", authenticate(query).getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("gateway.example") && path.equals("/getshipment/")) {
                send(exchange, 200, "application/json", shipment(query).getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("pssignature.example") && path.equals("/getVersion/")) {
                send(exchange, 200, "application/json", version(query).getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("pssignature.example") && path.equals(DOWNLOAD + data.getProperty("apk"))) {
                send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(dir.resolve(data.getProperty("apk"))));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    /** A driver matches when data holds driver.&lt;device ID&gt;=&lt;PIN&gt;,&lt;driver ID&gt;. */
    private String authenticate(Map<String, String> query) {
        String driver = data.getProperty("driver." + query.getOrDefault("deviceid", ""));
        if (driver != null) {
            String[] pinAndId = driver.split(",", 2);
            if (pinAndId[0].equals(query.get("pin"))) {
                return "{\"Status\":0,\"Message\":\"\",\"Key\":" + quote(UUID.randomUUID().toString())
                        + ",\"DriverID\":" + quote(pinAndId[1]) + "}";
            }
        }
        return "{\"Status\":2,\"Message\":\"Pogre\u0161an ID ure\u0111aja ili PIN\",\"Key\":null,\"DriverID\":null}";
    }

    private String shipment(Map<String, String> query) {
        String number = query.getOrDefault("sdglfdnr", "");
        if (Arrays.asList(data.getProperty("shipments").split(",")).contains(number)) {
            return "{\"Status\":0,\"Sdglfdnr\":" + quote(number) + ",\"Message\":\"\"}";
        }
        return "{\"Status\":1,\"Sdglfdnr\":" + quote(number) + ",\"Message\":"
                + quote("Po\u0161iljka " + number + " nije prona\u0111ena") + "}";
    }

    private String version(Map<String, String> query) {
        if (!data.getProperty("apiKey").equals(query.get("apiKey"))) {
            return "{\"status\":\"2\",\"message\":\"Neispravan API klju\u010d\"}";
        }
        String version = query.getOrDefault("version", "");
        if (version.isEmpty()) {
            return "{\"status\":\"2\",\"message\":\"Nedostaje verzija\"}";
        }
        if (version.equals(data.getProperty("version"))) {
            return "{\"status\":\"0\"}";
        }
        return "{\"status\":\"1\",\"url\":" + quote("https://pssignature.example" + DOWNLOAD + data.getProperty("apk")) + "}";
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                query.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                        nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
