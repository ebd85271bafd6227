/*
 * Shows the HTML content passed as the "content" custom parameter, wrapped in a div, in the htmlap
 * control. Blank content leaves the control empty. Content that fails DelTagsUtil's check is not
 * shown; an error notification appears instead.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.message.util.DelTagsUtil;

import org.apache.commons.lang3.StringUtils;

public class PrivacyStatementContentPlugin extends AbstractFormPlugin {
	 public void afterCreateNewData(EventObject e) {

	        String content = (String)this.getView().getFormShowParameter().getCustomParam("content");
	        if (StringUtils.isNotBlank(content)) {
	            if(!DelTagsUtil.validHtmlContent(content)){
	                this.getView().showErrorNotification(ResManager.loadKDString("非法攻击。", "PrivacyStatementOperationPlugin_6", "bos-portal-plugin", new Object[0]));
	                return;
	            }

	            Html html = (Html)this.getControl("htmlap");
	            html.setConent(String.format("<div>%s</div>", content));
	        }
	    }
}
