/*
 * Fills an iframe on a portal form from the form's custom show parameters and, on close, may
 * update the home page tab count. afterCreateNewData prefers a "yzjAppId" parameter, turning it
 * into a URL through BaseYZJPlugin.getYzjUrl, and otherwise uses a literal "yzjurl" parameter.
 * When a URL is set, panel "flexpanelap1" is hidden; when the lookup fails or there is no URL,
 * "flexpanelap" is hidden instead. beforeClosed reads the same parameter map.
 */
package kd.bos.portal.plugin.yzj;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.OpenPageUtils;

import org.apache.commons.lang3.StringUtils;

public class YzjPortalPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(YzjPortalPlugin.class);

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        Map<String, Object> data = this.getView().getFormShowParameter().getCustomParams();
        IFrame iFrame = this.getControl("iframeyzj");
        String yzjAppId = (String) data.get("yzjAppId");
        if (StringUtils.isNotBlank(yzjAppId)) {
            try {
                String yzjUrl = BaseYZJPlugin.getYzjUrl(yzjAppId);
                iFrame.setSrc(yzjUrl);
                getView().setVisible(Boolean.FALSE, "flexpanelap1");
            } catch (Exception e) {
                logger.info("BaseYZJPlugin--getYzjUrl--error", e);
                getView().setVisible(Boolean.FALSE, "flexpanelap");
            }
        } else {
            String yzjurl = (String) data.get("yzjurl");
            if (StringUtils.isNotBlank(yzjurl)) {
                iFrame.setSrc(yzjurl);
                getView().setVisible(Boolean.FALSE, "flexpanelap1");
            } else {
                getView().setVisible(Boolean.FALSE, "flexpanelap");
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        Map<String, Object> data = this.getView().getFormShowParameter().getCustomParams();
        String yzjAppId = (String) data.get("yzjAppId");
        // Pages opened by app id skip the tab count update, which otherwise runs only when a main
        // view exists.
        if (StringUtils.isNotBlank(yzjAppId)) {
            return;
        }
        IFormView mainView = this.getView().getMainView();
        if (mainView != null) {
            OpenPageUtils.homePageTabCount(this.getView(), false);
        }
    }
}
