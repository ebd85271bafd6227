// Stand-in for the host platform's login JSON helper, handing on to fastjson.
package kd.bos.login.utils;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    private JSONUtils() {
    }

    public static <T> T cast(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
