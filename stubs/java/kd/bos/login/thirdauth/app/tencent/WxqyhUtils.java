// Stand-in for the host platform's WeCom client (a sign-in service: plain stand-in, see SignInService).
package kd.bos.login.thirdauth.app.tencent;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.standin.SignInService;

public class WxqyhUtils {
    private WxqyhUtils() {
    }

    public static String getAccess_token(String corpId, String corpSecret, Account account) {
        return SignInService.token("wecom", corpId, corpSecret);
    }

    public static String getAccessTokenWithException(String corpId, String corpSecret, Account account) {
        return SignInService.token("wecom", corpId, corpSecret);
    }

    /** The service's answer to a user lookup by a login code: errcode and errmsg. */
    public static Map<String, Object> getUserByCodeWithException(String accessToken, String code, Account account) {
        ErrorCode answer = SignInService.lookUp("wecom", accessToken);
        Map<String, Object> map = new HashMap<>(2);
        map.put("errcode", Integer.valueOf(answer.getCode()));
        map.put("errmsg", answer.getMessage());
        return map;
    }

    /** The user id of a lookup answer; an error answer fails with its code. */
    public static String getUserIdWithException(Map<String, Object> answer) {
        Object errcode = answer.get("errcode");
        if (errcode != null && !"0".equals(errcode.toString())) {
            throw new KDException(new ErrorCode(errcode.toString(), String.valueOf(answer.get("errmsg"))));
        }
        return String.valueOf(answer.get("userid"));
    }

    public static String getQywxhHost(Account account) {
        return SignInService.host("wecom.host");
    }
}
