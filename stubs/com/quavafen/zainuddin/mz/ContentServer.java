package com.quavafen.zainuddin.mz;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

/**
 * Stand-in for the content servers the track data names (podcast feeds, remote audio files, live
 * streams and their SHOUTcast 7.html status pages), which can't be had here. It serves the files
 * under stubs/content/HOST/PATH for http://HOST/PATH on a port of this machine, and is reached as
 * the JVM's HTTP proxy: start() sets http.proxyHost and http.proxyPort, so the app's URLs stay as
 * they are. A missing file is a 404.
 */
public final class ContentServer {

    private static HttpServer server;

    private ContentServer() {
    }

    /** Starts the server once for this JVM and points the JVM's HTTP proxy at it. */
    public static synchronized void start(File root) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> serve(root, exchange));
            server.start();
        }
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    private static void serve(File root, HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host").split(":")[0];
        File file = new File(new File(root, host), uri.getPath());
        if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", type(file.getName()));
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(200, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static String type(String name) {
        if (name.endsWith(".xml")) {
            return "application/rss+xml";
        }
        if (name.endsWith(".html")) {
            return "text/html";
        }
        if (name.endsWith(".wav")) {
            return "audio/wav";
        }
        return "audio/mpeg";
    }
}
