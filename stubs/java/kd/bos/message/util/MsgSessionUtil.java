// Stand-in for the host platform's websocket action builder: {"action": ..., "data": ...} as JSON.
package kd.bos.message.util;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class MsgSessionUtil {
    private MsgSessionUtil() {
    }

    public static String buildWebSocketAction(String action, Map<String, Object> data) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("action", action);
        message.put("data", data);
        return JSON.toJSONString(message);
    }
}
