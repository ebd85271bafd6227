// Stand-in for the host platform's product settings: the stand-in has no products, so no product hides a
// menu (the blacklist is empty).
package kd.bos.product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductSettingService {

    /** The apps and menus of these apps that the installed products hide: none. */
    public Map<String, List<String>> getBlackMenuAndApp(Map<String, String> appIdAndCloudIds) {
        return new HashMap<>();
    }

    /** The app's menus that the installed products hide: none. */
    public List<String> getAppMenuBlackList(String appId) {
        return new ArrayList<>();
    }
}
