/*
 * Shows a mobile tips page telling the user how many privacy statements they must sign, then
 * either opens the signing form or logs the user out. The count is the size of the
 * "privacyOrgIdMap" custom parameter that was passed in when this form was opened.
 * afterCreateNewData renders that count into the HTML control, and click routes the two buttons.
 * The same map is forwarded unchanged to the "privacystmtpage_mobile" form, so that page receives
 * the same set of statements.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.portal.util.LoginConfigUtils;

public class PrivacyStatementMobileTipsPlugin extends AbstractFormPlugin {

	private static final String BTNNEXT = "btnnext";
    private static final String BTNCANCEL = "btncancel";
    private static final String PRIVACY_ORG_ID_MAP = "privacyOrgIdMap";
    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

    @Override
    public void registerListener(EventObject e) {
        // Without registering both keys, click is never called for these buttons.
        addClickListeners(new String[] { BTNCANCEL, BTNNEXT });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Only the map's size is used here; when the parameter is absent, nothing is written and
        // the HTML control keeps its designed content.
        Map<String, Object> privacyOrgIdMap = (Map<String, Object>)this.getView().getFormShowParameter().getCustomParam(PRIVACY_ORG_ID_MAP);
        if (privacyOrgIdMap != null) {
            Html html = this.getControl("htmlap");
            // The count is wrapped in a blue span and substituted into the single %s of the
            // localized message; for example, a map with three entries yields the message
            // containing a blue "3".
            String num = String.format("<span style=\"color: #276ff5;\">%s</span>", privacyOrgIdMap.size());
            String subTipsFormat = ResManager.loadKDString("您需签署共 %s 份隐私声明，请仔细阅读并签署协议。点击‘取消’，意味着放弃使用本系统，您将无法访问任何功能与服务。",
                "PrivacyStatementMobileTipsPlugin_0", BOS_PORTAL_PLUGIN, new Object[0]);
            String subTips = String.format(subTipsFormat, num);
            String tips = "<span style=\"font-size: 14px;\">%s</span>";
            String content = String.format(tips, subTips);
            html.setConent(String.format("<div>%s</div>", content));
        }
    }

    @Override
    public void click(EventObject EVe) {
        super.click(EVe);
        Control control = (Control)EVe.getSource();
        String key = control.getKey();
        switch (key) {
            case BTNNEXT:
                showPrivacyContent();
                break;
            case BTNCANCEL:
                // Cancel ends the whole session rather than just closing this form, so declining
                // the statements leaves no way into the system.
                LoginConfigUtils.loginOut(this.getView());
                break;
            default:
                break;
        }
    }

    private void showPrivacyContent() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("privacystmtpage_mobile");
        // The map is read again from this form's own parameters rather than kept in a field; if it
        // is absent, null is forwarded.
        Map<String, Object> privacyOrgIdMap = (Map<String, Object>)this.getView().getFormShowParameter().getCustomParam(PRIVACY_ORG_ID_MAP);
        fsp.setCustomParam(PRIVACY_ORG_ID_MAP, privacyOrgIdMap);
        // Opens as a centred modal with a fixed 350x550 size, and the close button is hidden so
        // the dialog cannot be dismissed from its frame.
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("350px");
        styleCss.setHeight("550px");
        fsp.getOpenStyle().setInlineStyleCss(styleCss);
        Map<String, String> param = new HashMap<>(1);
        param.put("position", "center");
        fsp.getOpenStyle().setCustParam(param);
        fsp.setCaption(ResManager.loadKDString("隐私声明", "PrivacyStatementServiceImpl_0", BOS_PORTAL_PLUGIN, new Object[0]));
        fsp.setShowClose(false);
        this.getView().showForm(fsp);
    }
}
