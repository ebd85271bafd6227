// Stand-in for the host platform's request helper.
package kd.bos.login.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

public class RequestUtils {
    private RequestUtils() {
    }

    public static String getRequestBody(HttpServletRequest request) throws IOException {
        return new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A request parameter, or the given default when the request has none of that name. */
    public static String getParamerter(HttpServletRequest request, String name) {
        String value = request.getParameter(name);
        return value == null ? name : value;
    }
}
