// Stand-in for the host platform's licence service: it always refuses, so its product list is empty.
package kd.bos.servicehelper.license;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    private LicenseServiceHelper() {
    }

    public static List<Map<String, String>> getProductInfos() {
        return new ArrayList<>();
    }

    /** No product is licensed: no product information. */
    public static Map<String, String> getProductInfo() {
        return null;
    }

    public static boolean isOverSeaProduct() {
        return false;
    }

    public static LicenseCheckResult checkPerformGroup(String group) {
        return new LicenseCheckResult(Boolean.FALSE);
    }

    /** The licensed apps: none. */
    public static java.util.Set<String> getAvailableApps() {
        return new java.util.HashSet<>();
    }

    /** Whether the tenant is on the public cloud: the licence tells nothing, so "false". */
    public static String getPubTenantType() {
        return "false";
    }
}
