/*
 * Shows the privacy-statement signing flow from a test button. A click on testprivacyform asks
 * PrivacyStatementServiceImpl whether statement types 3 and 4 still need signing, then opens the
 * returned form modally with the statement types and ids as custom parameters. When that form
 * closes, closedCallBack reports success or cancellation from the map it returns.
 */
package kd.bos.portal.plugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.portal.service.IPrivacyStatementService;
import kd.bos.portal.service.impl.PrivacyStatementServiceImpl;

public class PrivacyFormDemoPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // The button must be registered here, or click never receives its events.
        addClickListeners("testprivacyform");
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        if ("testprivacyform".equals(key)) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            // 标准隐私声明类型集合，想签哪个，塞哪个。
            List<String> privacyTypes = Stream.of(new String[]{"3", "4"}).collect(Collectors.toList());
            IPrivacyStatementService privacyStatementServiceImpl = new PrivacyStatementServiceImpl();
            Map<String, Object> map = privacyStatementServiceImpl.checkNeedSignPrivacy(privacyTypes);
            // Concatenating with "" turns a missing needToSign into "null", which parseBoolean
            // reads as false, so no form opens.
            String needToSign = map.get("needToSign") + "";
            if (!Boolean.parseBoolean(needToSign)) {
                this.getView().showTipNotification("DON'T needToSign");
                return;
            }
            String formId = (String) map.get("formId");
            fsp.setFormId(formId);

            // 塞隐私声明类型
            List<String> privacyTypeList  = (List<String>) map.get("privacyTypeList");
            // Both lists come from the service's result map, so the opened form gets the types and
            // ids the service returned, not privacyTypes itself.
            fsp.setCustomParam("privacyTypes", privacyTypeList);

            // 塞隐私声明ID集合。
            List<Long> privacyIds = (List<Long>) map.get("privacyIdList");
            fsp.setCustomParam("privacyIds", privacyIds);
            // The "privacySign" action id routes the form's closing back to closedCallBack in this
            // plugin.
            CloseCallBack closeCallBack = new CloseCallBack(this, "privacySign");
            fsp.setCloseCallBack(closeCallBack);
            this.getView().showForm(fsp);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Closing without returning a map shows nothing. A map whose success entry is not "true"
        // (case-insensitive) counts as a cancel.
        if (returnData instanceof Map) {
            Map<String, String> result = (Map<String, String>) returnData;
            String success = result.get("success");
            if (Boolean.parseBoolean(success)) {
                this.getView().showSuccessNotification("Sign success");
            } else {
                this.getView().showTipNotification("Sign cancel");
            }
        }

    }
}
