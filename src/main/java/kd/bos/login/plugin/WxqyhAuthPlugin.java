/*
 * App list page whose cards come from bos_wxqy_config. Its detection form is
 * third_qywxconfig_detec and its IM type is 3; card filling and log texts go through
 * ThirdAppCards.
 */
package kd.bos.login.plugin;

/**
 * 企业微信的应用列表
 * Its apps are the rows of bos_wxqy_config.
 */
public class WxqyhAuthPlugin extends AbstractThirdAppAuthPlugin {

    @Override
    protected String getFormId() {
        return "bos_wxqy_config";
    }

    @Override
    protected String getConfigDetecFormId() {
        // Unlike the other three pages, this detection form id does not start with bos_.
        return "third_qywxconfig_detec";
    }

    @Override
    protected void initalEntityData() {
        ThirdAppCards.fill(this, getFormId());
    }

    @Override
    protected Long getImType() {
        // A code distinct from the other subclasses' 2, 4 and 6.
        return 3L;
    }

    @Override
    protected String getErrorCodeMsg(String resourceId) {
        return ThirdAppCards.message(resourceId);
    }
}
