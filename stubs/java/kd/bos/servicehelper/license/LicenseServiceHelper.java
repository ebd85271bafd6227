// Stand-in for the host platform's licence service: it always refuses, so its product list is empty.
package kd.bos.servicehelper.license;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LicenseServiceHelper {
    private LicenseServiceHelper() {
    }

    public static List<Map<String, String>> getProductInfos() {
        return new ArrayList<>();
    }
}
