// A small replacement for the legal centre, the outside server the privacy policy sync and withdrawal talk to.
// It serves on this machine: .../legalPrivacyPolicy/getPrivacyPolicyList?type=<t> answers
// {"status": true, "data": [the policies of type t]} from a data file {"policies": [{"type": ..., ...}]};
// .../legalPrivacyPolicy/savePrivacyPolicyRecord keeps and prints the record it receives.
// The runner's --legal-centre <file> starts it and points the default parameter privacy_policy_url at it;
// alone: java ... kd.bos.standin.LegalCentre <port> <file>.
package kd.bos.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class LegalCentre {
    private static final String BASE = "/kapi/v2/kdec/kdec_legal_center/legalPrivacyPolicy/";
    private static HttpServer server;
    private static final List<String> RECEIVED = new ArrayList<>();

    private LegalCentre() {
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("legal centre: http://localhost:" + server.getAddress().getPort());
    }

    /** Starts serving the policies of a data file; returns the base address. */
    public static synchronized String start(int port, String dataFile) throws IOException {
        stop();
        JSONArray policies = JSON.parseObject(Files.readString(Paths.get(dataFile), StandardCharsets.UTF_8), Feature.OrderedField)
                .getJSONArray("policies");
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(BASE + "getPrivacyPolicyList", ex -> {
            String type = query(ex, "type");
            List<Object> data = policies.stream().filter(p -> type != null && type.equals(((JSONObject) p).getString("type")))
                    .collect(Collectors.toList());
            answer(ex, JSON.toJSONString(Map.of("status", true, "data", data)));
        });
        server.createContext(BASE + "savePrivacyPolicyRecord", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (RECEIVED) {
                RECEIVED.add(body);
            }
            Out.print("legal centre received savePrivacyPolicyRecord: " + body);
            answer(ex, "{\"status\":true}");
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort();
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

    /** The bodies savePrivacyPolicyRecord received. */
    public static List<String> received() {
        synchronized (RECEIVED) {
            return new ArrayList<>(RECEIVED);
        }
    }

    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getQuery();
        for (String pair : q == null ? new String[0] : q.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static void answer(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
