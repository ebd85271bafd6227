// Stand-in for the host platform's JSON helper, handing on to fastjson.
package kd.bos.util;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    private JSONUtils() {
    }

    public static String toString(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> T cast(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
