package kd.bos.portal.privacystatement;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 默认国家来源
 * The country of the current user (the country on his bos_user row), 0 when he has none.
 */
public class DefaultCountrySourcePluginImpl implements ICountrySourcePlugin {

    @Override
    public Long getCountryId() {
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(RequestContext.get().getCurrUserId(), "bos_user");
        DynamicObject country = user == null ? null : user.getDynamicObject("country");
        return country == null ? 0L : country.getLong("id");
    }
}
