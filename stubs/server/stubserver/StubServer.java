// Stand-in for the ad config and file server (cfg.adsdk.example, cfgbk.adsdk.example) and the
// redemption-code server (code.vendor.example): not the real hosts. Java reaches it through the
// http.proxyHost / http.proxyPort settings, and https through https.proxyHost / https.proxyPort (a
// CONNECT tunnel to its TLS port, with the certificate in KEYSTORE that the build makes and the
// tests trust), so every URL keeps its own host name.
//   java stubs/server/stubserver/StubServer.java DATA PORT
// A GET of http(s)://HOST/PATH is answered with the file DATA/HOST/PATH (404 when there is none).
// /android/serialnum.php?num=…&pak=…&who=… is checked against DATA/codes.txt, lines "CODE PACKAGE ANSWER":
// a known code answers ANSWER once for each who; an unknown or spent code gets an empty answer.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    public static final String KEYSTORE = "target/stub-tls.p12", PASSWORD = "stubserver";
    /** scheme://host/path of each request, in order */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final File data;
    private final HttpServer server;
    private final HttpsServer tls;
    private final ServerSocket tunnel;
    private final Set<String> spent = new HashSet<String>();

    public StubServer(File data, int port) throws Exception {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(ssl));
        tls.createContext("/", this::handle);
        tls.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (!tunnel.isClosed()) {
                try {
                    Socket client = tunnel.accept();
                    daemon(() -> connect(client));
                } catch (IOException e) {
                    // stopped
                }
            }
        });
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** the port for https.proxyPort */
    public int tlsPort() {
        return tunnel.getLocalPort();
    }

    /** Sends this JVM's http and https requests here, each URL keeping its own host name. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tlsPort()));
    }

    public void stop() {
        server.stop(0);
        tls.stop(0);
        try {
            tunnel.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run);
        thread.setDaemon(true);
        thread.start();
    }

    // CONNECT host:443: answers 200, then passes the bytes both ways between the client and the TLS port
    private void connect(Socket client) {
        try {
            InputStream in = client.getInputStream();
            for (int last = 0, c = 0; last != 0x0d0a0d0a; last = (last << 8) | c) {
                if ((c = in.read()) < 0) throw new IOException("no CONNECT");
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Socket target = new Socket("127.0.0.1", tls.getAddress().getPort());
            daemon(() -> pipe(target, client));
            pipe(client, target);
        } catch (IOException e) {
            close(client);
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // one side closed
        }
        close(from);
        close(to);
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host").split(":")[0];
        String path = uri.getPath();
        String url = (exchange instanceof HttpsExchange ? "https://" : "http://") + host + path;
        requests.add(url);
        System.out.println("stub server: GET " + url);
        int status = 200;
        byte[] body;
        if (path.equals("/android/serialnum.php")) {
            body = redeem(query(uri.getRawQuery())).getBytes(StandardCharsets.UTF_8);
        } else {
            File file = new File(new File(data, host), path);
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            } else {
                status = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private synchronized String redeem(Map<String, String> query) throws IOException {
        for (String line : Files.readAllLines(new File(data, "codes.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] code = line.trim().split("\\s+", 3);
            if (code.length == 3 && code[0].equals(query.get("num")) && code[1].equals(query.get("pak"))) {
                return spent.add(code[0] + "\n" + query.get("who")) ? code[2] : "";
            }
        }
        return "";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("stub server: " + args[0] + " on 127.0.0.1:" + server.port() + ", https proxy port "
                + server.tlsPort());
    }
}
