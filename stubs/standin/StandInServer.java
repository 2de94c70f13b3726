/*
 * Stand-in for the outside services of the GeoAnalytics server, on one HTTP port of this machine:
 * the licence service (it refuses every licence key).
 *
 * Start: java -cp target/geoanalytics-1.3.jar standin.StandInServer <port>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class StandInServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    /** Starts the stand-in services on the port of 127.0.0.1 (0 = any free port). */
    public static HttpServer start(int port) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 10);
        server.createContext("/ravegeo/access/openapi/isAllowedPlus",
                exchange -> reply(exchange, 200, "This licence service is a stand-in and refuses every licence key.&0\n"));
        server.start();
        return server;
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
