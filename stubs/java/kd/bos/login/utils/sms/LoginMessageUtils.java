// Stand-in for the host platform's login message settings: a verification code may be sent again after the
// account's message timeout, the "$sms" setting "timeout" (60 s when not set).
package kd.bos.login.utils.sms;

import kd.bos.dc.api.model.Account;
import kd.bos.standin.Store;

public class LoginMessageUtils {
    private LoginMessageUtils() {
    }

    public static int getMsgTimeout(Account account) {
        Object timeout = Store.settings("sms").get("timeout");
        return timeout == null ? 60 : Integer.parseInt(timeout.toString());
    }
}
