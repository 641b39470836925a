/*
 * Serves test media over HTTP from the JDK's built-in server, bound to a free loopback port. The
 * single root handler maps the request path onto a file under MEDIA, reads the whole file into
 * memory, and sends it with its exact length. Requests that resolve outside the folder, or to
 * anything that is not a regular file, get an empty 404 response.
 */
package com.galrezo.testsupport;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Serves the sample media of src/test/resources/media over HTTP on 127.0.0.1; a missing file answers 404. */
public class MediaServer implements AutoCloseable {
    public static final Path MEDIA = Paths.get("src/test/resources/media").toAbsolutePath();

    private final HttpServer server;

    public MediaServer() throws IOException {
        // Port 0 picks a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // substring(1) drops the leading slash; normalize resolves ".." before the startsWith
            // check, so for example "/../pom.xml" ends up outside MEDIA and gets a 404.
            Path file = MEDIA.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(MEDIA) || !Files.isRegularFile(file)) {
                // A length of -1 means the response has no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            // Closing the body stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The URL of a file under the media folder, such as "sample.ts". */
    public String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }
}
