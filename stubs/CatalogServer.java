/*
 * Stand-in for the catalog servers the app downloads from (www.tdtchannels.com, raw.githubusercontent.com,
 * iptv-org.github.io and the logo addresses in their lists), which this machine can't reach. They are
 * plain file servers, so this one serves ROOT/<host>/<path> over HTTPS on 127.0.0.1 and answers 404 for
 * anything else. stubs/hosts and a trusted certificate point the app's fixed addresses here through JVM
 * settings (-Djdk.net.hosts.file, -Djavax.net.ssl.trustStore), so no address in the code changes.
 *
 * Usage: java stubs/CatalogServer.java ROOT KEYSTORE.p12 [PORT]   (keystore password "changeit")
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CatalogServer {
    public static void main(String[] args) throws Exception {
        Path root = Path.of(args[0]).toAbsolutePath().normalize();
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(args[1])) { store.load(input, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS"); tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", args.length > 2 ? Integer.parseInt(args[2]) : 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            Path file = root.resolve(host).resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(root.resolve(host)) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : "Not found".getBytes();
            if (found && file.toString().endsWith(".gz")) exchange.getResponseHeaders().set("Content-Type", "application/gzip");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream output = exchange.getResponseBody()) { if (!"HEAD".equals(exchange.getRequestMethod())) output.write(body); }
        });
        server.start();
        System.out.println("Stub catalog server on https://127.0.0.1:" + server.getAddress().getPort() + " serving " + root);
    }
}
