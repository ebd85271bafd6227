// Stand-in for the host platform's request of a form permission check.
package kd.bos.permission.model.perm.req;

public class CheckPermissionReq {
    private final Long userId;
    private final Long orgId;
    private final String appId;
    private final String formId;
    private final String permItemId;

    public CheckPermissionReq(Long userId, Long orgId, String appId, String formId, String permItemId) {
        this.userId = userId;
        this.orgId = orgId;
        this.appId = appId;
        this.formId = formId;
        this.permItemId = permItemId;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getAppId() {
        return appId;
    }

    public String getFormId() {
        return formId;
    }

    public String getPermItemId() {
        return permItemId;
    }
}
