// Stand-in for the host platform's gray-release licence service: the licence stand-in grants no trial, so no
// cloud, app or menu is in gray release and no trial notice is due.
package kd.bos.servicehelper.license;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.license.api.bean.LicenseGrayNotice;

public class LicenseGrayServiceHelper {
    private LicenseGrayServiceHelper() {
    }

    public static Map<String, Map<String, Map<String, String>>> getGrayMenuIdByPublishAppNumbers(List<String> appNumbers) {
        return new HashMap<>();
    }

    public static LicenseGrayNotice getExpiringGrayFeatureNotice(long userId, String formNum, String appNum, String cloudNum) {
        return new LicenseGrayNotice(LicenseGrayNotice.NoticeType.NONE, null, null);
    }

    public static Map<String, Map<String, String>> getAllGrayCloudInfo() {
        return new HashMap<>();
    }

    public static Map<String, Map<String, String>> getAllGrayAppInfo() {
        return new HashMap<>();
    }
}
