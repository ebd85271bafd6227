// Stand-in for the host platform's parameters of a form to show.
package kd.bos.form;

import kd.bos.bill.OperationStatus;

import java.util.LinkedHashMap;
import java.util.Map;

public class FormShowParameter {
    private String formId;
    private String pageId;
    private String caption;
    private boolean showClose = true;
    private String appId;
    private String rootPageId;
    private String parentPageId;
    private String parentFormId;
    private boolean hasRight;
    private boolean showTitle = true;
    private int invokeTimeout;
    private final Map<String, String> clientParams = new LinkedHashMap<>();
    private String formName;
    private OperationStatus status = OperationStatus.ADDNEW;
    private OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private final Map<String, Object> customParams = new LinkedHashMap<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    /** The page of the outermost form this one was opened from (its own when it has none). */
    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    /** The app that serves the form: the stand-in serves a form from its own app. */
    public String getServiceAppId() {
        return appId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public boolean isShowClose() {
        return showClose;
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setCustomParams(Map<String, Object> params) {
        Map<String, Object> given = params == null ? Map.of() : new LinkedHashMap<>(params);
        customParams.clear();
        customParams.putAll(given);
    }

    /** The page this form was opened from. */
    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    /** The form this one was opened from (set when it opens). */
    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public int getInvokeTimeout() {
        return invokeTimeout;
    }

    public void setInvokeTimeout(int invokeTimeout) {
        this.invokeTimeout = invokeTimeout;
    }

    public void setClientParam(String key, String value) {
        clientParams.put(key, value);
    }

    public Map<String, String> getClientParams() {
        return clientParams;
    }

    /** The config of the form shown. */
    public FormConfig getFormConfig() {
        return FormMetadataCache.getFormConfig(formId);
    }

    /**
     * The parameter a map describes: a list's ("type": "list", of its "billFormId") or a form's (its "formId");
     * the other entries become custom parameters.
     */
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter fsp = map != null && "list".equals(map.get("type")) ? new kd.bos.list.ListShowParameter() : new FormShowParameter();
        if (fsp instanceof kd.bos.list.ListShowParameter) {
            fsp.setFormId("bos_list");
            ((kd.bos.list.ListShowParameter) fsp).setBillFormId(map.get("billFormId") == null ? null : map.get("billFormId").toString());
        } else if (map != null) {
            fsp.setFormId(map.get("formId") == null ? null : map.get("formId").toString());
        }
        if (map != null) {
            map.forEach((k, v) -> {
                if (!"formId".equals(k)) {
                    fsp.setCustomParam(k, v);
                }
            });
        }
        return fsp;
    }

    /** Whether the form's page goes to the client (the stand-in shows every form). */
    public void setSendToClient(boolean sendToClient) {
        // every form the stand-in opens is shown: nothing to keep
    }
}
