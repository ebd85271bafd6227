/*
 * Collects portal scheme entries that extension plugins contribute for one user, app and page
 * type. getPortalSchemeService resolves the plugins registered under BOS_SVC_PORTAL_SCHEME through
 * PluginProxy and falls back to an empty list if lookup fails. portalSchemeExt then asks each
 * plugin in turn and logs and skips any plugin that throws, so one failing extension never stops
 * the others from contributing.
 */
package kd.bos.portal.service.trigger;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.service.IPortalSchemeExtService;
import kd.bos.portal.service.dto.PortalSchemeInfo;
import kd.bos.portal.service.enums.PortalSchemePageType;
import kd.bos.util.CollectionUtils;

public class PortalTriggerServiceImpl implements IPortalTriggerService {

  private static final Log LOGGER = LogFactory.getLog(PortalTriggerServiceImpl.class);

  @Override
  public List<PortalSchemeInfo> portalSchemeExt(Long userId, String appId,
      PortalSchemePageType pageType) {
    List<PortalSchemeInfo> result = new ArrayList<>();
    List<IPortalSchemeExtService> portalSchemeService = getPortalSchemeService();
    if (CollectionUtils.isEmpty(portalSchemeService)) {
      return result;
    }
    for (IPortalSchemeExtService service : portalSchemeService) {
      try {
        PortalSchemeInfo portalSchemeInfo = service.getPortalSchemeInfo(userId, appId, pageType);
        // A null answer means the plugin has nothing to offer and is skipped without logging.
        if (portalSchemeInfo != null) {
          LOGGER.debug(String.format("plugin:%s, result:%s", service.getClass().getName(),
              JSONArray.toJSONString(portalSchemeInfo)));
          String extAppID = portalSchemeInfo.getAppId();
          // A plugin may answer with a scheme for another app, and only results whose app id
          // equals the requested appId are returned.
          if (appId.equals(extAppID)) {
            result.add(portalSchemeInfo);
          }
        }
      } catch (Exception e) {
        LOGGER.info("getPortalSchemeInfo error", e);
      }
    }
    return result;
  }

  private List<IPortalSchemeExtService> getPortalSchemeService() {
    try {
      PluginProxy<IPortalSchemeExtService> pluginProxy =
          PluginProxy.create(null, IPortalSchemeExtService.class, "BOS_SVC_PORTAL_SCHEME",
              null);
      return pluginProxy.getPlugins();
    } catch (Exception e) {
      LOGGER.info("getPortalSchemeService error", e);
      return new ArrayList<>(0);
    }
  }
}
