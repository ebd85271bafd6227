/*
 * Fetches the subscribable cards from the user center with a GET to the URL in the portal property
 * usercenter_card_url, and parses the reply as a JSON object.
 */
package kd.bos.portal.util;

import java.io.IOException;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.util.HttpClientUtils;

/**
 * 用户中心的卡片（订阅号）
 */
public class UserCenterCardUtil {

    private UserCenterCardUtil() {
    }

    /**
     * 用户中心答复的可订阅卡片：{"data": [{"id", "name", "card_type"}, ...]}
     */
    public static Map<String, Object> getUserCenterCardInfo() throws IOException {
        String answer = HttpClientUtils.get(PortalPropertiesUtils.get("usercenter_card_url"));
        return JSON.parseObject(answer);
    }
}
