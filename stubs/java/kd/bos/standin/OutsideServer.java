// Small replacements for outside servers a job calls, serving on this machine:
//   the data platform (the svc_portal_config.properties address kingdee_laddercs_url): it keeps and prints
//   each batch of collected data posted to it and answers {"errcode": 0}.
//   the user centre (the address usercenter_card_url): it answers the subscribable cards, the data file's JSON.
//   the management centre's API (at the system property mc.server.url, which it sets): it hands out access
//   tokens (/api/upgradeLogin.do); its /kapi/app/mc/ APIs refuse a call without one of them (header
//   accessToken); it prints the gray-release strategies and the web client files it receives and answers
//   the gray app groups of a cluster from its data file {"grayAppGroups": {cluster: [...]}}.
//   OPS (the address ops_kdcloud_url): boss/open/auth checks the request's signature with the secret it shares
//   (the default parameter opsapp_param) and answers the phone's sign-in token, or the failure.
// The runner's --data-platform, --user-centre <file>, --mc <file> and --ops start them.
package kd.bos.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.login.user.DefaultParameterService;
import kd.bos.portal.util.PortalPropertiesUtils;

public final class OutsideServer {
    private static final List<HttpServer> SERVERS = new ArrayList<>();
    private static final List<String> RECEIVED = new ArrayList<>();
    private static final Set<String> TOKENS = new HashSet<>();

    private OutsideServer() {
    }

    /** Starts the data platform's replacement at the configured address. */
    public static synchronized void startDataPlatform() throws IOException {
        URI address = URI.create(PortalPropertiesUtils.get("kingdee_laddercs_url").replace("%s", "x"));
        serve(address.getPort(), ex -> {
            String body = body(ex);
            synchronized (RECEIVED) {
                RECEIVED.add(body);
            }
            Out.print("data platform received " + ex.getRequestURI().getPath() + ": " + body);
            answer(ex, 200, "{\"errcode\":0}");
        });
    }

    /** Starts the user centre's replacement at the configured address: it answers the data file's JSON. */
    public static synchronized void startUserCentre(String dataFile) throws IOException {
        String cards = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(dataFile)), StandardCharsets.UTF_8);
        serve(URI.create(PortalPropertiesUtils.get("usercenter_card_url")).getPort(), ex -> {
            Out.print("user centre asked " + ex.getRequestURI());
            answer(ex, 200, cards);
        });
    }

    /** Starts the management centre API's replacement on a free port and points mc.server.url at it. */
    public static synchronized void startManagementCentre(String dataFile) throws IOException {
        JSONObject data = JSON.parseObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(dataFile)), StandardCharsets.UTF_8));
        HttpServer server = serve(0, ex -> {
            String path = ex.getRequestURI().getPath();
            JSONObject body = JSON.parseObject(body(ex));
            if ("/api/upgradeLogin.do".equals(path)) {
                String token = "token-" + (TOKENS.size() + 1);
                TOKENS.add(token);
                answer(ex, 200, JSON.toJSONString(Map.of("state", "success", "data", JSON.toJSONString(Map.of("access_token", token)))));
            } else if (!TOKENS.contains(ex.getRequestHeaders().getFirst("accessToken"))) {
                answer(ex, 401, "{\"status\":false,\"message\":\"invalid access token\"}");
            } else if ("/kapi/app/mc/upgradeGrayStrategy".equals(path)) {
                Out.print("management centre gray strategy: " + JSON.toJSONString(body));
                answer(ex, 200, "{\"status\":true,\"data\":null}");
            } else if ("/kapi/app/mc/getGrayAppGroup".equals(path)) {
                Object groups = data.getJSONObject("grayAppGroups").get(body.getString("clusterNumber"));
                answer(ex, 200, JSON.toJSONString(Map.of("status", true, "data", groups == null ? List.of() : groups)));
            } else if ("/kapi/app/mc/uploadWebClientFile".equals(path)) {
                Out.print("management centre received file " + body.getString("keys") + " " + body.getString("destPath") + "/" + body.getString("name")
                        + " (" + java.util.Base64.getDecoder().decode(body.getString("content")).length + " bytes)");
                answer(ex, 200, "{\"status\":true,\"data\":true}");
            } else {
                answer(ex, 404, "{\"status\":false,\"message\":\"no such api\"}");
            }
        });
        Store.setSystemProperty("mc.server.url", "http://localhost:" + server.getAddress().getPort());
    }

    /** Starts the OPS replacement at the configured address. */
    public static synchronized void startOps() throws IOException {
        serve(URI.create(PortalPropertiesUtils.get("ops_kdcloud_url")).getPort(), ex -> {
            JSONObject body = JSON.parseObject(body(ex));
            Out.print("OPS received " + ex.getRequestURI().getPath() + ": " + body.toJSONString());
            TreeMap<String, String> signed = new TreeMap<>();
            for (String key : new String[] { "appId", "type", "nonce", "phone", "code" }) {
                signed.put(key, body.getString(key));
            }
            StringBuilder text = new StringBuilder();
            signed.forEach((k, v) -> text.append('&').append(k).append('=').append(v));
            String expected = DigestUtils.md5Hex((text.substring(1) + "&secret=" + DefaultParameterService.getDefaultValueByKey("opsapp_param")).toUpperCase());
            answer(ex, 200, expected.equals(body.getString("sign"))
                    ? JSON.toJSONString(Map.of("success", true, "data", Map.of("phone", body.getString("phone"), "token", DigestUtils.md5Hex(body.getString("sign")).substring(0, 16))))
                    : "{\"success\":false,\"message\":\"sign error\"}");
        });
    }

    public static synchronized void stop() {
        SERVERS.forEach(s -> s.stop(0));
        SERVERS.clear();
        TOKENS.clear();
        synchronized (RECEIVED) {
            RECEIVED.clear();
        }
    }

    /** The bodies the data platform received. */
    public static List<String> received() {
        synchronized (RECEIVED) {
            return new ArrayList<>(RECEIVED);
        }
    }

    private interface Handler {
        void handle(HttpExchange ex) throws IOException;
    }

    private static HttpServer serve(int port, Handler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", handler::handle);
        server.start();
        SERVERS.add(server);
        return server;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
