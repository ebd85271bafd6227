// Stand-in for the host platform's product settings: the stand-in has no products, so no product hides a
// menu (the blacklist is empty).
package kd.bos.product;

import java.util.ArrayList;
import java.util.List;

public class ProductSettingService {

    /** The app's menus that the installed products hide: none. */
    public List<String> getAppMenuBlackList(String appId) {
        return new ArrayList<>();
    }
}
