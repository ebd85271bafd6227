/*
 * App list page whose cards come from bos_feishu_config, with IM type 6 and no detection form;
 * card filling and log texts go through ThirdAppCards.
 */
package kd.bos.login.plugin;

/**
 * 飞书的应用列表
 * Its apps are the rows of bos_feishu_config.
 */
public class FlyBookAuthPlugin extends AbstractThirdAppAuthPlugin {

    @Override
    protected String getFormId() {
        return "bos_feishu_config";
    }

    @Override
    protected String getConfigDetecFormId() {
        // Empty, whereas the DingDing and Wxqyh pages name a detection form.
        return "";
    }

    @Override
    protected void initalEntityData() {
        ThirdAppCards.fill(this, getFormId());
    }

    @Override
    protected Long getImType() {
        // A code distinct from the other subclasses' 2, 3 and 4.
        return 6L;
    }

    @Override
    protected String getErrorCodeMsg(String resourceId) {
        return ThirdAppCards.message(resourceId);
    }
}
