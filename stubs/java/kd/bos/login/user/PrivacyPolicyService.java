// Stand-in for the host platform's privacy switch: the "properties" setting privacy.enable.
package kd.bos.login.user;

import kd.bos.standin.Store;

public class PrivacyPolicyService {
    private PrivacyPolicyService() {
    }

    public static boolean enablePrivacy() {
        return Boolean.parseBoolean(String.valueOf(Store.settings("properties").get("privacy.enable")));
    }
}
