/*
 * Collects the registered IPortalAppMenuFacade implementations through PluginProxy and returns
 * them as a fresh list.
 */
package kd.bos.portal.facade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.service.IPortalAppMenuFacade;

/**
 * 门户应用扩展的实现集合
 */
public class PortalAppFacade {

    private static final Log logger = LogFactory.getLog(PortalAppFacade.class);

    /**
     * 已注册的扩展实现；加载失败时为空集合
     */
    public List<IPortalAppMenuFacade> getFacadeImpl() {
        List<IPortalAppMenuFacade> impls = new ArrayList<>();
        try {
            // Each call builds a new proxy for the BOS_SVC_PORTAL_APPFACADE point; nothing is
            // cached between calls.
            PluginProxy<IPortalAppMenuFacade> proxy = PluginProxy.create(null, IPortalAppMenuFacade.class, "BOS_SVC_PORTAL_APPFACADE", null);
            impls.addAll(proxy.getPlugins());
        } catch (Exception e) {
            // Any exception is logged at info level, and the list built so far is returned, which
            // is empty when creation failed.
            logger.info("getFacadeImpl error", e);
        }
        return impls;
    }
}
