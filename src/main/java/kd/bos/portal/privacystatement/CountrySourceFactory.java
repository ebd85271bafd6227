/*
 * Returns the country id for privacy statements through a plugin proxy that starts from the
 * default country source, and returns 0 when the call fails or yields no value.
 */
package kd.bos.portal.privacystatement;

import java.util.List;

import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 国家来源实现类
 */
public class CountrySourceFactory {

    private static Log logger = LogFactory.getLog(CountrySourceFactory.class);

    public static long getCountryId(){
        long countryId = 0L;
        try {
            ICountrySourcePlugin defaultCountrySourcePlugin = new DefaultCountrySourcePluginImpl();
            PluginProxy<ICountrySourcePlugin> countrySourcePlugin = PluginProxy.create(defaultCountrySourcePlugin, ICountrySourcePlugin.class,
                    "BOS_SVC_PORTAL_PRIVACY_STATEMENT_COUNTRY", null);
            List<Long> countryIdList = countrySourcePlugin.callReplaceIfPresent(plugin->plugin.getCountryId());
            // Only the first result is used; an empty list throws here, and the catch turns that
            // into the 0 return.
            countryId = countryIdList.get(0);
        }catch(Exception e){
            logger.info("CountrySourceFactory getCountrySourcePlugin error", e);
        }
        return countryId;
    }
}
