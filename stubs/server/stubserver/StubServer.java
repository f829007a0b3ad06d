// Stand-in for the ad config and file server (cfg.adsdk.example, cfgbk.adsdk.example) and the
// redemption-code server (code.vendor.example): not the real hosts. Java reaches it through the
// http.proxyHost / http.proxyPort settings, so every URL keeps its own host name.
//   java stubs/server/stubserver/StubServer.java DATA PORT
// A GET of http://HOST/PATH is answered with the file DATA/HOST/PATH (404 when there is none).
// /android/serialnum.php?num=…&pak=…&who=… is checked against DATA/codes.txt, lines "CODE PACKAGE ANSWER":
// a known code answers ANSWER once for each who; an unknown or spent code gets an empty answer.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StubServer {
    /** host + path of each request, in order */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final File data;
    private final HttpServer server;
    private final Set<String> spent = new HashSet<String>();

    public StubServer(File data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host").split(":")[0];
        String path = uri.getPath();
        requests.add(host + path);
        System.out.println("stub server: GET " + host + path);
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

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("stub server: " + args[0] + " on 127.0.0.1:" + server.port());
    }
}
