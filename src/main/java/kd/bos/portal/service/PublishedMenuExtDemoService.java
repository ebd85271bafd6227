/*
 * Sample IPublishedMenuExtService that builds a fixed two-level published menu tree, answering
 * only when the requested app numbers include cts.
 */
package kd.bos.portal.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.util.CollectionUtils;

public class PublishedMenuExtDemoService implements IPublishedMenuExtService {
    @Override
    public Map<String, List<AppMenuInfo>> getPublishedMenus(Set<String> appNums) {
        Map<String, List<AppMenuInfo>> resultMap = new HashMap<>();
        // Empty or null input, like input without cts, gives an empty map rather than null.
        if(CollectionUtils.isEmpty(appNums)) {
            return resultMap;
        }
        if (!appNums.contains("cts")) {
            return resultMap;
        }
        // Both menus are built for, and stored under, the cts app number.
        String appNum = "cts";
        AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);
        List<AppMenuInfo> appMenuInfos = new ArrayList<>();
        AppMenuInfo appMenuInfo = new AppMenuInfo();
        appMenuInfo.setId("portal_test_menu_1");
        appMenuInfo.setAppId(appNum);
        // The first menu hangs directly under the app, identified by the app id from the metadata
        // cache, and opens no form.
        appMenuInfo.setParentId(appInfo.getId());
        appMenuInfo.setName(new LocaleString("portal_testName"));
        appMenuInfo.setFormName(new LocaleString("portal_testForm"));
        appMenuInfos.add(appMenuInfo);

        AppMenuInfo appMenuInfo2 = new AppMenuInfo();
        appMenuInfo2.setId("portal_test_menu_2");
        appMenuInfo2.setAppId(appNum);
        appMenuInfo2.setFormId("portal_scheme");
        appMenuInfo2.setEntityNumber("portal_scheme");
        // The second menu is a child of the first and opens the portal_scheme form.
        appMenuInfo2.setParentId("portal_test_menu_1");
        appMenuInfo2.setName(new LocaleString("portal_testName_1"));
        appMenuInfo2.setFormName(new LocaleString("portal_testForm_1"));
        appMenuInfos.add(appMenuInfo2);

        resultMap.put(appNum, appMenuInfos);
        return resultMap;
    }
}
