// Stand-in for the host platform's product settings: the apps and menus the products hide are the run's
// "$productblacklist" setting ({"apps": [app, ...], "menus": {appId: [menu, ...]}}), none when the data names none.
package kd.bos.product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.standin.Store;

public class ProductSettingService {

    /** The apps and the menus of these apps that the installed products hide. */
    public Map<String, List<String>> getBlackMenuAndApp(Map<String, String> appIdAndCloudIds) {
        Map<String, List<String>> black = new HashMap<>();
        black.put("blackAppIds", texts(Store.settings("productblacklist").get("apps")));
        black.put("blackMenus", new ArrayList<>());
        appIdAndCloudIds.keySet().forEach(appId -> black.get("blackMenus").addAll(getAppMenuBlackList(appId)));
        return black;
    }

    /** The app's menus that the installed products hide. */
    public List<String> getAppMenuBlackList(String appId) {
        Object menus = Store.settings("productblacklist").get("menus");
        return texts(menus instanceof Map ? ((Map<?, ?>) menus).get(appId) : null);
    }

    private static List<String> texts(Object list) {
        List<String> texts = new ArrayList<>();
        if (list instanceof List) {
            ((List<?>) list).forEach(x -> texts.add(String.valueOf(x)));
        }
        return texts;
    }
}
