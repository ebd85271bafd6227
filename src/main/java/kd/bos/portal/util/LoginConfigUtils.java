/*
 * Logs the current user out by removing the user's sessions and then opening login.html under the
 * domain's context URL in the given view.
 */
package kd.bos.portal.util;

import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.login.service.SessionComService;
import kd.bos.login.service.impl.SessionComServiceImpl;
import kd.bos.login.utils.LoginUtils;
import kd.bos.url.UrlService;

/**
 * 登录配置工具
 */
public class LoginConfigUtils {

    private LoginConfigUtils() {
    }

    /**
     * 退出登录
     * Ends the current user's session and sends the client to the login page.
     */
    public static void loginOut(IFormView view) {
        SessionComService sessionService = new SessionComServiceImpl();
        // Sessions are chosen by user id, and the current user's id is the only id passed.
        sessionService.removeSessionByUserId(Collections.singletonList(RequestContext.get().getCurrUserId()), "", false);
        view.openUrl(LoginUtils.getPathString(UrlService.getDomainContextUrl()) + "login.html");
    }
}
