// The host stand-in's third-party sign-in services (DingTalk, WeCom): plain stand-ins that answer from the
// credentials they are given and from the "properties" settings a run seeds:
//   thirdapp.timeout=true          every call times out
//   thirdapp.callerip=<address>    the address the service sees this machine call from
//   thirdapp.trustedips=<a>,<b>    the addresses the app trusts (a call from another one is refused)
// A missing key or secret fails with code 40001, an untrusted address with 60020, a timeout with "timed out".
package kd.bos.standin;

import java.util.Arrays;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public final class SignInService {
    private SignInService() {
    }

    private static String setting(String key) {
        Object value = Store.settings("properties").get(key);
        return value == null ? null : value.toString();
    }

    /** An access token for the credentials. */
    public static String token(String app, String key, String secret) {
        if (Boolean.parseBoolean(setting("thirdapp.timeout"))) {
            throw new KDException(new ErrorCode("timed out", app + ": connect timed out"));
        }
        if (key == null || key.isBlank() || secret == null || secret.isBlank()) {
            throw new KDException(new ErrorCode("40001", app + ": invalid credential"));
        }
        return app + "-token-" + Integer.toHexString((key + secret).hashCode());
    }

    /** The answer to a user lookup by a code nobody issued: 60020 from an untrusted address, else 40029. */
    public static ErrorCode lookUp(String app, String token) {
        String ip = setting("thirdapp.callerip");
        String trusted = setting("thirdapp.trustedips");
        boolean allowed = trusted != null && ip != null && Arrays.asList(trusted.split(",")).contains(ip);
        return allowed ? new ErrorCode("40029", "invalid code, from ip: " + ip + ", more info at " + app)
                : new ErrorCode("60020", "not allow to access from your ip, from ip: " + ip + ", more info at " + app);
    }

    public static String host(String key) {
        return setting(key);
    }
}
