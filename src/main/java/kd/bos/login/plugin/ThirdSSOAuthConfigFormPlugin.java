/*
 * Drives the third-party SSO configuration form. The form's layout follows integmode: "0" shows
 * all fields in FILED_ARRAY, "1" hides them and shows the SSO plugin button, and "2" relabels the
 * fields and narrows the user-flag choices. The page cache key changeintegmode lets a later switch
 * back to "0" restore the labels and choices. After binding, the stored appsecret is decoded for
 * display. On save, it is encoded again only when the isEncrypted flag was set at bind time.
 */
package kd.bos.login.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ThirdSSOAuthConfigFormPlugin extends AbstractFormPlugin {

    // sso单点登录插件
    private static final String SSO_PLUGIN = "sso_plugin";

    /**
     * Fields that modes "0" and "1" show or hide as a group.
     */
    public static final String[] FILED_ARRAY = new String[] {"accountid", "url", "userflag", "appid", "appsecret", "thirduser"};

    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(SSO_PLUGIN);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String source = (String) this.getModel().getValue("source");
        // 内置免登录数据不允许填写
        if ("0".equals(source)) {
            this.getView().setEnable(false, new String[] {"integmode", "systemname", "accountid", "url", "userflag", "appsecret"});
            this.getView().setVisible(false, new String[] {"buttonap_confirm"});
            this.getView().setVisible(false, new String[] {SSO_PLUGIN});
        }
        initPage();
        Object str = this.getModel().getValue("appsecret");
        // The flag is set when systemname is blank at bind time or when the stored secret is
        // decoded, and beforeDoOperation re-encodes the secret only when this flag is set.
        if (StringUtils.isBlank(this.getModel().getValue("systemname"))) {
            getPageCache().put("isEncrypted", "true");
        }
        if (StringUtils.isNotBlank(str)) {
            try {
                // Any decode failure is ignored, leaving the stored value in the field as it was.
                str = EncrypterFactory.getEncrypter().decode(str.toString());
                this.getModel().setValue("appsecret", str);
                getPageCache().put("isEncrypted", "true");
            } catch (Exception exception) {
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if (StringUtils.equals("integmode", fieldKey)) {
            initPage();
            // "1" is the only flag that is visible in every mode, since "0" and "3" are hidden in
            // mode "2"; resetting to it keeps the value valid after a switch.
            this.getModel().setValue("userflag", "1");
        }
    }

    private void initPage() {
        String integmode = (String) this.getModel().getValue("integmode");
        if ("0".equals(integmode)) {
            this.getView().setVisible(true, FILED_ARRAY);
            this.getView().setVisible(false, SSO_PLUGIN);
            String change = getPageCache().get("changeintegmode");
            // Labels, the required setting and combo items are restored only if mode "2" was
            // applied earlier on this page; the marker is then removed so the restore runs once.
            if ("2".equals(change)) {
                this.updateFieldControlName("accountid",
                    ResManager.loadKDString("数据中心ID", "ThirdSSOAuthConfigFormPlugin_0", BOS_PORTAL_PLUGIN));
                TextEdit edit = this.getControl("accountid");
                edit.setMustInput(false);
                this.updateFieldControlName("appid", "App ID");
                this.updateFieldControlName("appsecret", "App Secret");
                initComboItem(integmode);
                getPageCache().remove("changeintegmode");
            }
            // ISV对接
        } else if ("1".equals(integmode)) {
            this.getView().setVisible(false, FILED_ARRAY);
            this.getView().setVisible(true, SSO_PLUGIN);
            // 微应用模式
        } else if ("2".equals(integmode)) {
            this.updateFieldControlName("accountid",
                ResManager.loadKDString("目录(租户)ID", "ThirdSSOAuthConfigFormPlugin_1", BOS_PORTAL_PLUGIN));
            TextEdit edit = this.getControl("accountid");
            edit.setMustInput(true);
            this.updateFieldControlName("appid",
                ResManager.loadKDString("应用程序(客户端)ID", "ThirdSSOAuthConfigFormPlugin_2", BOS_PORTAL_PLUGIN));
            this.updateFieldControlName("appsecret",
                ResManager.loadKDString("应用程序(客户端)密钥", "ThirdSSOAuthConfigFormPlugin_3", BOS_PORTAL_PLUGIN));
            initComboItem(integmode);
            // Remembers that mode "2" changed the captions, so that a later switch to "0" knows to
            // restore them.
            getPageCache().put("changeintegmode", "2");
            this.getView().setVisible(true,
                new String[] {"accountid", "url", "userflag", "appid", "appsecret"});
            this.getView().setVisible(false, new String[] {"thirduser", SSO_PLUGIN});
        }
    }

    private void initComboItem(String integmode) {
        ComboEdit comboEdit = this.getControl("userflag");
        // In mode "2", only the phone ("1") and email ("2") items are visible. In mode "0", all
        // four are visible.
        boolean isMircoMode = "2".equals(integmode);
        List<ComboItem> list = new ArrayList<>();
        ComboItem useritem = new ComboItem();
        useritem.setCaption(
            new LocaleString(ResManager.loadKDString("用户名", "ThirdSSOAuthConfigFormPlugin_4", BOS_PORTAL_PLUGIN)));
        useritem.setValue("0");
        useritem.setItemVisible(!isMircoMode);
        list.add(useritem);
        ComboItem phoneitem = new ComboItem();
        phoneitem.setCaption(
            new LocaleString(ResManager.loadKDString("手机号", "ThirdSSOAuthConfigFormPlugin_5", BOS_PORTAL_PLUGIN)));
        phoneitem.setValue("1");
        list.add(phoneitem);
        ComboItem emailitem = new ComboItem();
        emailitem
            .setCaption(new LocaleString(ResManager.loadKDString("邮箱", "ThirdSSOAuthConfigFormPlugin_6", BOS_PORTAL_PLUGIN)));
        emailitem.setValue("2");
        list.add(emailitem);
        ComboItem numberitem = new ComboItem();
        numberitem.setCaption(
            new LocaleString(ResManager.loadKDString("工号", "ThirdSSOAuthConfigFormPlugin_7", BOS_PORTAL_PLUGIN)));
        numberitem.setValue("3");
        numberitem.setItemVisible(!isMircoMode);
        list.add(numberitem);
        comboEdit.setComboItems(list);
    }

    private void updateFieldControlName(String fieldKey, String name) {
        // Only the caption is sent, so updateControlMetadata changes the field label and nothing
        // else.
        Map<String, Object> caption = new HashMap<>(0);
        caption.put("caption", new LocaleString(name));
        this.getView().updateControlMetadata(fieldKey, caption);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (StringUtils.equals("save", formOperate.getOperateKey())) {
            this.getModel().setValue("modifytime", new Date());
            Object str = this.getModel().getValue("appsecret");
            // Encoding happens only when the secret is non-blank, isEncrypted is "true" and the
            // secret is not encoded yet, as after a refused save; in every other case the field is
            // saved unchanged, though modifytime is still updated.
            if (StringUtils.isNotBlank(str)) {
                if (!"true".equals(getPageCache().get("isEncrypted")) || EncrypterFactory.getEncrypter().isEncrypted(str.toString())) {
                    return;
                }
            } else {
                return;
            }
            try {
                str = EncrypterFactory.getEncrypter().encode(str.toString());
            } catch (Exception exception) {
            }
            // If encoding threw, str still holds the plain text, and that value is written back.
            this.getModel().setValue("appsecret", str);
        }
    }
}
