package kd.bos.portal.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class PortalUserUtils {
    private static Log log = LogFactory.getLog(PortalUserUtils.class);

    public static DynamicObject loadUserDefaultBusPartner(long userID) {
        QFilter userFilter = new QFilter("user", "=", userID);
        QFilter[] filters = {userFilter};
        DynamicObject[] defaultOrgArr = BusinessDataServiceHelper.load("bas_userdefaultorg", "bizpartner,bizpartner.name", filters);
        DynamicObject defaultOrgObj = null;
        if (defaultOrgArr != null && defaultOrgArr.length > 0) {
            defaultOrgObj = defaultOrgArr[0];
        }
        return defaultOrgObj;
    }

    public static String getBusPartnerName(Long id) {
        QFilter filter = new QFilter("id", "=", id);
        QFilter[] filters = {filter};
        ORM orm = ORM.create();
        orm.hint().setLoadMultiLang(true);
        DynamicObjectCollection dynamicObjects = orm.query("bd_bizpartner", "id,name", filters);
        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            return dynamicObjects.get(0).getString("name");
        }
        return null;
    }

}
