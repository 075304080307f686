package com.obbevik.daddyyankee;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * An HTTP server on a free loopback port that answers every path with the bytes of the stand-in
 * track stubs/media/morning.mp3: as text/html for a path ending in .html, and for a path that
 * starts with /slow, the first bytes at once and the rest once released.
 */
final class MediaServer implements AutoCloseable {
    final byte[] track;
    final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;

    MediaServer() throws IOException {
        track = Files.readAllBytes(Paths.get("stubs/media/morning.mp3"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, track.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int first = path.startsWith("/slow") ? 1000 : 0;
                out.write(track, 0, first);
                out.flush();
                if (first > 0) {
                    release.await();
                }
                out.write(track, first, track.length - first);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
