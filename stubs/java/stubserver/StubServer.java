package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's servers (API gateway answers, remote file config, file CDN, upload): one
 * HTTP server on 127.0.0.1 on a free port. start() sets the system property tm.server.url to its
 * address (http://127.0.0.1:PORT), through which the bundle (TMGlobals.getServerUrl()) reaches it.
 * <ul>
 * <li>GET /&lt;path&gt; (query ignored): the file dataDir/&lt;path&gt;, else 404; in config/fileware.json each
 * entry's secureCode is the SHA-1 of the file served at its url's path, as the app's file config publishes it
 * (the native files are built here, so their digests differ from machine to machine);</li>
 * <li>POST or PUT /upload/&lt;name&gt;: stores the body in a temp folder, answers
 * {"url":"&lt;server&gt;/uploads/&lt;name&gt;"};</li>
 * <li>GET /uploads/&lt;name&gt;: the stored body, else 404;</li>
 * <li>anything else: 404.</li>
 * </ul>
 */
public class StubServer {
    private final HttpServer server;
    private final File dataDir;
    private final File uploadDir;
    private final String url;

    private StubServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        uploadDir = Files.createTempDirectory("stubserver-uploads").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves dataDir (stubs/data by default) and sets tm.server.url. */
    public static StubServer start(File dataDir) {
        try {
            StubServer stubServer = new StubServer(dataDir);
            System.setProperty("tm.server.url", stubServer.url);
            return stubServer;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static StubServer start() {
        return start(new File("stubs/data"));
    }

    /** http://127.0.0.1:PORT */
    public String url() {
        return url;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.startsWith("/upload/") && (method.equals("POST") || method.equals("PUT"))) {
            String name = path.substring("/upload/".length());
            Files.write(new File(uploadDir, name).toPath(), exchange.getRequestBody().readAllBytes());
            answer(exchange, 200, ("{\"url\":\"" + url + "/uploads/" + name + "\"}").getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = path.startsWith("/uploads/") ? new File(uploadDir, path.substring("/uploads/".length())) : new File(dataDir, path);
        if (method.equals("GET") && file.isFile()) {
            answer(exchange, 200, path.equals("/config/fileware.json") ? published(file) : Files.readAllBytes(file.toPath()));
        } else {
            answer(exchange, 404, new byte[0]);
        }
    }

    private byte[] published(File config) throws IOException {
        try {
            JSONArray entries = new JSONArray(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                File served = new File(dataDir, URI.create(entry.optString("url")).getPath());
                if (entry.has("secureCode") && served.isFile()) {
                    entry.put("secureCode", sha1(served));
                }
            }
            return entries.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The file's SHA-1 in lowercase hex, as the file config publishes it. */
    public static String sha1(File file) throws Exception {
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath()));
        return String.format("%040x", new BigInteger(1, sha1));
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
