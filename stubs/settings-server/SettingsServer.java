/*
 * STAND-IN for the app's remote-settings server and its key host, for runs and tests on this
 * machine. Serves over HTTPS (the app takes key URLs over HTTPS only):
 *   GET /settings/config and /config/  the settings document of settings.json beside this file,
 *       its key_urls pointing at this server's /keys/, AES-256-GCM encrypted under the SHA-256 of
 *       the X-App-Key the request must carry, as {"payload": base64(iv | ciphertext | tag)};
 *       with an ETag, and 304 when If-None-Match names it.
 *   GET /keys/<name>                   the key files in keys/ beside this file.
 * Start: java stubs/settings-server/SettingsServer.java --port 18766 --keystore tls.p12 --password pw
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SettingsServer {
    static final String APP_KEY = "APP_KEY_PLACEHOLDER";
    static final Path HERE = Path.of(System.getProperty("jdk.launcher.sourcefile", "stubs/settings-server/SettingsServer.java")).toAbsolutePath().getParent();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(arg(args, "--port", "18766"));
        char[] password = arg(args, "--password", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(arg(args, "--keystore", "tls.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/settings/config", exchange -> settings(exchange, port));
        server.createContext("/config/", exchange -> settings(exchange, port));
        server.createContext("/keys/", SettingsServer::key);
        server.start();
        System.out.println("settings-server listening on https://127.0.0.1:" + port + "/");
    }

    static String arg(String[] args, String name, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals(name)) return args[i + 1];
        return fallback;
    }

    static void settings(HttpExchange exchange, int port) throws java.io.IOException {
        try {
            if (!APP_KEY.equals(exchange.getRequestHeaders().getFirst("X-App-Key"))) {
                reply(exchange, 403, "{\"message\":\"unknown app\"}");
                return;
            }
            String document = Files.readString(HERE.resolve("settings.json"))
                .replace("https://KEYS/", "https://127.0.0.1:" + port + "/keys/");
            String etag = "\"" + HexFormat.of().formatHex(sha256(document)).substring(0, 16) + "\"";
            exchange.getResponseHeaders().set("ETag", etag);
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
                return;
            }
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sha256(APP_KEY), "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(document.getBytes(StandardCharsets.UTF_8));
            byte[] body = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, body, 0, iv.length);
            System.arraycopy(sealed, 0, body, iv.length, sealed.length);
            reply(exchange, 200, "{\"payload\":\"" + Base64.getEncoder().encodeToString(body) + "\"}");
        } catch (java.security.GeneralSecurityException e) {
            reply(exchange, 500, "{\"message\":\"" + e.getMessage() + "\"}");
        }
    }

    static void key(HttpExchange exchange) throws java.io.IOException {
        String name = exchange.getRequestURI().getPath().substring("/keys/".length());
        Path file = HERE.resolve("keys").resolve(name).normalize();
        if (name.contains("/") || !Files.isRegularFile(file)) {
            reply(exchange, 404, "not found");
            return;
        }
        reply(exchange, 200, Files.readString(file));
    }

    static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static void reply(HttpExchange exchange, int status, String text) throws java.io.IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
