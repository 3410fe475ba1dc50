// Stand-in for the feed server behind FeedStore.FEED_URL, whose host cannot be reached here: serves the
// feed file its user names over HTTP on 127.0.0.1, at the feed's path, as the file is on disk at each
// request (404 while it is missing). Point the app at it with -Dyamaguchi.feed_url (see README).
package feedserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class FeedServer {
    public static final String PATH = "/data/widget_yamaguchi.json";

    private FeedServer() { }

    public static HttpServer start(Path feed, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, exchange -> {
            byte[] body = PATH.equals(exchange.getRequestURI().getPath()) && Files.isRegularFile(feed) ? Files.readAllBytes(feed) : null;
            if (body == null) exchange.sendResponseHeaders(404, -1);
            else {
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Usage: FeedServer FEED_FILE [PORT]; the port defaults to 18631. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 18631;
        start(Paths.get(args[0]), port);
        System.out.println("Serving " + args[0] + " at http://127.0.0.1:" + port + PATH);
    }
}
