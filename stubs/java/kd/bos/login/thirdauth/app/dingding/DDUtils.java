// Stand-in for the host platform's DingTalk client (a sign-in service: plain stand-in, see SignInService).
package kd.bos.login.thirdauth.app.dingding;

import kd.bos.dc.api.model.Account;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.standin.SignInService;

public class DDUtils {
    private DDUtils() {
    }

    public static String getAccess_token(String appKey, String appSecret, Account account) {
        return SignInService.token("dingtalk", appKey, appSecret);
    }

    public static String getAccessTokenWithException(String appKey, String appSecret, Account account) {
        return SignInService.token("dingtalk", appKey, appSecret);
    }

    /** A user's id by a login code; a code nobody issued fails, as the service answers it. */
    public static String getUserId(String accessToken, String code, Account account) {
        ErrorCode answer = SignInService.lookUp("dingtalk", accessToken);
        throw new KDException(answer);
    }

    public static String getDDHost(Account account, String tenantId) {
        return SignInService.host("dingtalk.host");
    }
}
