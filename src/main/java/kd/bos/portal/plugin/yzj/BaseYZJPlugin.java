/*
 * Gives form plugins one static helper that builds a light-app address from the integration
 * settings.
 */
package kd.bos.portal.plugin.yzj;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;

/**
 * 云之家页面插件基类
 */
public class BaseYZJPlugin extends AbstractFormPlugin {

    /**
     * 云之家轻应用的地址：云之家服务地址下按应用 id 打开；未启用云之家集成时抛出异常
     */
    public static String getYzjUrl(String yzjAppId) {
        YzjConfig config = YzjConfigServiceHelper.getParameterConfig();
        // A disabled integration and a blank server address both fail here, before any URL is
        // built.
        if (!config.isEnable() || StringUtils.isBlank(config.getServerUrl())) {
            throw new KDBizException(ResManager.loadKDString("未启用云之家集成。", "BaseYZJPlugin_0", "bos-portal-plugin"));
        }
        // A trailing slash is dropped first, so server addresses "x/" and "x" both give
        // "x/home/?appid=42" for app id 42.
        return StringUtils.removeEnd(config.getServerUrl(), "/") + "/home/?appid=" + yzjAppId;
    }
}
