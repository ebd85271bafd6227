// Stand-in for the host platform's list query parameter: what a list service call counts or sums over.
package kd.bos.mservice.list;

import java.util.Map;

public class ListQueryParameter {
    private String parentFormId;
    private String billFormId;
    private String formId;
    private boolean hasRight;
    private boolean isolationOrg;
    private Map<String, Object> customParams;
    private String filterSchemeId;
    private String appId;

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public void setIsolationOrg(boolean isolationOrg) {
        this.isolationOrg = isolationOrg;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    public void setFilterSchemeId(String filterSchemeId) {
        this.filterSchemeId = filterSchemeId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public String getFilterSchemeId() {
        return filterSchemeId;
    }
}
