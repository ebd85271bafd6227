// Stand-in for the host platform's HTTP client: real HTTP through the JDK's client.
package kd.bos.util;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * Sends every request through one shared JDK client and returns the response body whatever its
 * status; an interrupted send restores the thread's interrupt flag and becomes an IOException.
 */
public class HttpClientUtils {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private HttpClientUtils() {
    }

    public static String get(String url) throws IOException {
        return send(HttpRequest.newBuilder(URI.create(url)).GET());
    }

    public static String postAppJson(String url, Map<String, String> header, Map<String, Object> body) throws IOException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(body)));
        header.forEach(request::header);
        return send(request);
    }

    /** Posts the body as JSON (headers may be null). */
    public static String post(String url, Map<String, String> header, Map<String, Object> body) throws IOException {
        return postjson(url, header, JSON.toJSONString(body));
    }

    public static String postjson(String url, Map<String, String> header, String body) throws IOException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body));
        if (header != null) {
            header.forEach(request::header);
        }
        return send(request);
    }

    private static String send(HttpRequest.Builder request) throws IOException {
        try {
            return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
