// Stands in for the ZSROI API server (BuildConfig.ZSROI_URL is only a placeholder): an HTTP server on
// this machine that answers every request with 200 and keeps what it got (path, X-Signature, body).
// It judges nothing of what it receives. The setting prefZSROIUrl points the app at url().
package zsroi;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ZsroiServer implements Closeable {
    /** Each request: path, X-Signature header, body. */
    public final List<String[]> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public ZsroiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(new String[] {exchange.getRequestURI().getPath(), exchange.getRequestHeaders().getFirst("X-Signature"),
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            byte[] answer = "{\"success\":true}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
