// Small replacements for outside servers a job calls, serving on this machine:
//   the data platform (the svc_portal_config.properties address kingdee_laddercs_url): it keeps and prints
//   each batch of collected data posted to it and answers {"errcode": 0}.
//   the user centre (the address usercenter_card_url): it answers the subscribable cards, the data file's JSON.
// The runner's --data-platform and --user-centre <file> start them on that address's port.
package kd.bos.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import kd.bos.portal.util.PortalPropertiesUtils;

public final class OutsideServer {
    private static HttpServer server;
    private static final List<String> RECEIVED = new ArrayList<>();

    private OutsideServer() {
    }

    /** Starts the data platform's replacement at the configured address. */
    public static synchronized void startDataPlatform() throws IOException {
        stop();
        URI address = URI.create(PortalPropertiesUtils.get("kingdee_laddercs_url").replace("%s", "x"));
        server = HttpServer.create(new InetSocketAddress("localhost", address.getPort()), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (RECEIVED) {
                RECEIVED.add(body);
            }
            Out.print("data platform received " + ex.getRequestURI().getPath() + ": " + body);
            byte[] answer = "{\"errcode\":0}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, answer.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /** Starts the user centre's replacement at the configured address: it answers the data file's JSON. */
    public static synchronized void startUserCentre(String dataFile) throws IOException {
        stop();
        byte[] answer = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(dataFile));
        server = HttpServer.create(new InetSocketAddress("localhost", URI.create(PortalPropertiesUtils.get("usercenter_card_url")).getPort()), 0);
        server.createContext("/", ex -> {
            Out.print("user centre asked " + ex.getRequestURI());
            ex.sendResponseHeaders(200, answer.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        synchronized (RECEIVED) {
            RECEIVED.clear();
        }
    }

    /** The bodies received. */
    public static List<String> received() {
        synchronized (RECEIVED) {
            return new ArrayList<>(RECEIVED);
        }
    }
}
