package com.mivevo.lumihop.web;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * The small HTTP server the browser bridge runs on, handing the work to the JDK's
 * {@code com.sun.net.httpserver}. Handlers are registered by path prefix (the longest wins), and
 * a handler's failure goes to the log.
 */
final class MicroHttp {

    /** Serves every request under one prefix. */
    interface Handler {
        void handle(Exchange exchange) throws IOException;
    }

    /** One request and its response. */
    static final class Exchange {
        private final HttpExchange ex;

        Exchange(HttpExchange ex) { this.ex = ex; }

        String getPath() { return ex.getRequestURI().getRawPath(); }
        String getRawQuery() { return ex.getRequestURI().getRawQuery(); }
        String getRequestMethod() { return ex.getRequestMethod(); }
        Headers getRequestHeaders() { return ex.getRequestHeaders(); }
        Headers getResponseHeaders() { return ex.getResponseHeaders(); }

        /** {@code length} 0 is a body of unknown length, written until close; -1 is no body. */
        void sendResponseHeaders(int status, long length) throws IOException {
            ex.sendResponseHeaders(status, length);
        }

        InputStream getRequestBody() { return ex.getRequestBody(); }
        OutputStream getResponseBody() { return ex.getResponseBody(); }
        String getRemoteAddress() { return ex.getRemoteAddress().getAddress().getHostAddress(); }
        void close() { ex.close(); }
    }

    private final Consumer<String> log;
    // A long upload or download must not hold up other requests, so they run on a pool.
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "lumihop-web");
        t.setDaemon(true);
        return t;
    });
    private final HttpServer server;

    MicroHttp(Consumer<String> log) throws IOException {
        this.log = log;
        this.server = HttpServer.create();
        server.setExecutor(pool);
    }

    void createContext(String prefix, Handler handler) {
        server.createContext(prefix, ex -> {
            try {
                handler.handle(new Exchange(ex));
            } catch (IOException | RuntimeException e) {
                log.accept("web: " + ex.getRequestURI().getRawPath() + " failed (" + e + ")");
                ex.close();
            }
        });
    }

    /** Bind and start; a taken {@code preferredPort} falls back to any free port. Returns the port. */
    int start(int preferredPort) throws IOException {
        try {
            server.bind(new InetSocketAddress(preferredPort), 64);
        } catch (BindException e) {
            server.bind(new InetSocketAddress(0), 64);
            log.accept("web: port " + preferredPort + " unavailable, using " + server.getAddress().getPort());
        }
        server.start();
        return server.getAddress().getPort();
    }

    void close() {
        server.stop(0);
        pool.shutdownNow();
    }
}
