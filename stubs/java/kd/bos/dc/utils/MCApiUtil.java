// Stand-in for the host platform's management centre API client: real HTTP to the address in the system
// property mc.server.url (a run serves a replacement there, see OutsideServer); the answer's "data" is returned,
// a refusal ({"status": false, "message": ...}) or no address throws. MC sign-in is on when the system property
// mc.auth.login is true.
package kd.bos.dc.utils;

import java.io.IOException;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDException;
import kd.bos.util.HttpClientUtils;

public class MCApiUtil {
    private MCApiUtil() {
    }

    public static boolean enableMcAuthLogin() {
        return Boolean.parseBoolean(System.getProperty("mc.auth.login"));
    }

    public static Object getMCAPIInfo(String path, boolean isPost, Map<String, String> headers, Map<String, Object> body) {
        String server = System.getProperty("mc.server.url");
        if (server == null) {
            throw new KDException("mc.server.url is not set");
        }
        try {
            JSONObject answer = JSON.parseObject(isPost ? HttpClientUtils.postjson(server + path, headers, JSON.toJSONString(body))
                    : HttpClientUtils.get(server + path));
            if (!answer.getBooleanValue("status")) {
                throw new KDException(answer.getString("message"));
            }
            return answer.get("data");
        } catch (IOException e) {
            throw new KDException(e.toString());
        }
    }
}
