/*
 * Stand-in for the app's content server (stickers, effects, backgrounds, version config): a
 * small HTTP server on 127.0.0.1 that serves the files of one folder by their names. A folder's
 * own address (the server's root "/" among them) answers with that folder's index.json.
 *
 *   java stubs/server/stubserver/ContentServer.java [folder] [port]     (defaults: stubs/content 8090)
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

public final class ContentServer {
    private final HttpServer server;

    private ContentServer(final File root, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> serve(root, exchange));
        server.start();
    }

    /** Starts serving root; port 0 takes a free port. */
    public static ContentServer start(File root, int port) throws IOException {
        return new ContentServer(root, port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void serve(File root, HttpExchange exchange) throws IOException {
        String name = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
        File file = new File(root, name).getCanonicalFile();
        if (file.isDirectory()) {
            file = new File(file, "index.json");
        }
        boolean inside = file.getPath().startsWith(root.getCanonicalPath() + File.separator);
        if (!inside || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "stubs/content");
        ContentServer server = start(root, args.length > 1 ? Integer.parseInt(args[1]) : 8090);
        System.out.println("content server on " + server.url() + " serving " + root.getAbsolutePath());
    }
}
