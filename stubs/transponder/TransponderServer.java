/*
 * Replacement for the Kinetic transponder server, which can't be reached from here: an HTTP server on
 * loopback that takes the SDK's bulk uploads. A POST to .../bulk/android is un-gzipped when its
 * Content-Encoding says gzip, printed (path, Content-Type and CSV) and answered 200; anything else gets 404.
 * Run: java stubs/transponder/TransponderServer.java PORT
 */
package transponder;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

public class TransponderServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int status = 404;
            if (exchange.getRequestMethod().equals("POST") && path.endsWith("/bulk/android")) {
                InputStream body = exchange.getRequestBody();
                if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                    body = new GZIPInputStream(body);
                }
                System.out.println("POST " + path + " Content-Type: " + exchange.getRequestHeaders().get("Content-Type"));
                System.out.println(new String(body.readAllBytes(), StandardCharsets.UTF_8));
                status = 200;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Transponder listening on http://127.0.0.1:" + port + "/v2/kinetic/");
    }
}
