/*
 * Stand-in for the cloud speech service that TtsSpeaker calls; the real one can't be reached here.
 * It speaks HTTPS on 127.0.0.1 with a self-signed certificate that it makes at its first start
 * (keytool) in DIR/stub.p12, password "changeit": the app's JVM takes that file as its trust store.
 * A POST to any path with {model, input: {text, voice, format, sample_rate}} and the header
 * "Authorization: Bearer KEY" gets the text spoken into a WAV file by espeak-ng's Mandarin voice and
 * the answer {"output": {"audio": {"url": ...}}}; a GET of that url serves the file. Any other key
 * gets 401 with {code, message}.
 *
 * Run: java stubs/TtsStub.java PORT KEY DIR
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TtsStub {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String key = args[1];
        Path dir = Files.createDirectories(Path.of(args[2]).toAbsolutePath());
        Path store = dir.resolve("stub.p12");
        char[] password = "changeit".toCharArray();
        if (!Files.exists(store)) {
            run("keytool", "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "30", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        String audioBase = "https://127.0.0.1:" + port + "/audio/";
        server.createContext("/audio/", exchange -> {
            Path file = dir.resolve(Path.of(exchange.getRequestURI().getPath()).getFileName());
            if (Files.isRegularFile(file)) reply(exchange, 200, "audio/wav", Files.readAllBytes(file));
            else reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/", exchange -> {
            if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                json(exchange, 401, "{\"code\":\"InvalidApiKey\",\"message\":\"Invalid API-key provided.\"}");
                return;
            }
            String text = field(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "text");
            if (text == null || text.isBlank()) {
                json(exchange, 400, "{\"code\":\"InvalidParameter\",\"message\":\"input.text is empty\"}");
                return;
            }
            String name = UUID.randomUUID() + ".wav";
            run("espeak-ng", "-v", "cmn", "-w", dir.resolve(name).toString(), text);
            json(exchange, 200, "{\"output\":{\"audio\":{\"url\":\"" + audioBase + name + "\"}}}");
        });
        server.start();
        System.out.println("speech stand-in on https://127.0.0.1:" + port + "/, trust store " + store);
    }

    /** The string value of the first "name" field in a JSON text, unescaped; null if none. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        String s = m.group(1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                out.append(c);
                continue;
            }
            char e = s.charAt(++i);
            switch (e) {
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 't' -> out.append('\t');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'u' -> {
                    out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                }
                default -> out.append(e);
            }
        }
        return out.toString();
    }

    static void run(String... command) throws IOException {
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (p.waitFor() != 0) throw new IOException(command[0] + " exited " + p.exitValue());
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    static void json(HttpExchange exchange, int code, String body) throws IOException {
        reply(exchange, code, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (var out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
