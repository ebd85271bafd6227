package kd.bos.login.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * What the third-party app list pages share: the app cards (one per row of the app's config entity) and the
 * texts of the auth log's resource ids.
 */
final class ThirdAppCards {

    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    private static final String APP_ENTITY = "appentity";

    private ThirdAppCards() {
    }

    /** Fills the card entry with the app's configs: id, number, name, enable, connstatus. */
    static void fill(AbstractThirdAppAuthPlugin plugin, String configEntity) {
        plugin.clearOldNotify(APP_ENTITY);
        DynamicObject[] configs = BusinessDataServiceHelper.load(configEntity, "id,number,name,enable,connstatus", new QFilter[0]);
        AbstractFormDataModel model = (AbstractFormDataModel) plugin.getModel();
        model.beginInit();
        TableValueSetter values = new TableValueSetter();
        for (String field : new String[] { "id", "number", "name", "enable", "connstatus" }) {
            values.addField(field);
        }
        for (DynamicObject config : configs) {
            values.addRow(new Object[] { config.getPkValue(), config.getString("number"), config.getString("name"),
                    config.getBoolean("enable"), config.getString("connstatus") });
        }
        model.batchCreateNewEntryRow(APP_ENTITY, values);
        model.endInit();
        plugin.getView().updateView(APP_ENTITY);
    }

    /** The text of an auth log resource id, with a %s for the log's description; empty when unknown. */
    static String message(String resourceId) {
        switch (resourceId) {
            case "thirdapp_auth_token":
                return ResManager.loadKDString("获取访问令牌失败：%s", "ThirdAppCards_0", BOS_PORTAL_PLUGIN);
            case "thirdapp_auth_user":
                return ResManager.loadKDString("获取第三方用户失败：%s", "ThirdAppCards_1", BOS_PORTAL_PLUGIN);
            case "thirdapp_auth_nouser":
                return ResManager.loadKDString("第三方用户未关联系统用户：%s", "ThirdAppCards_2", BOS_PORTAL_PLUGIN);
            default:
                return "";
        }
    }
}
