/*
 * App list page whose cards come from bos_dingding_config. Its detection form is
 * bos_dingdingconfig_detec and its IM type is 2; card filling and log texts go through
 * ThirdAppCards.
 */
package kd.bos.login.plugin;

/**
 * 钉钉的应用列表
 * Its apps are the rows of bos_dingding_config.
 */
public class DingDingAuthPlugin extends AbstractThirdAppAuthPlugin {

    @Override
    protected String getFormId() {
        return "bos_dingding_config";
    }

    @Override
    protected String getConfigDetecFormId() {
        return "bos_dingdingconfig_detec";
    }

    @Override
    protected void initalEntityData() {
        // Replaces the appentity cards with every row of the config entity.
        ThirdAppCards.fill(this, getFormId());
    }

    @Override
    protected Long getImType() {
        // Each app list subclass returns its own code here: 2, 3, 4 or 6.
        return 2L;
    }

    @Override
    protected String getErrorCodeMsg(String resourceId) {
        return ThirdAppCards.message(resourceId);
    }
}
