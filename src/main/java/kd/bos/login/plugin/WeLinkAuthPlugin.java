/*
 * App list page whose cards come from bos_welink_config, with IM type 4 and no detection form;
 * card filling and log texts go through ThirdAppCards.
 */
package kd.bos.login.plugin;

/**
 * WeLink的应用列表
 * Its apps are the rows of bos_welink_config.
 */
public class WeLinkAuthPlugin extends AbstractThirdAppAuthPlugin {

    @Override
    protected String getFormId() {
        return "bos_welink_config";
    }

    @Override
    protected String getConfigDetecFormId() {
        // Empty, like FlyBookAuthPlugin; only DingDing and Wxqyh name a detection form.
        return "";
    }

    @Override
    protected void initalEntityData() {
        ThirdAppCards.fill(this, getFormId());
    }

    @Override
    protected Long getImType() {
        // A code distinct from the other subclasses' 2, 3 and 6.
        return 4L;
    }

    @Override
    protected String getErrorCodeMsg(String resourceId) {
        return ThirdAppCards.message(resourceId);
    }
}
