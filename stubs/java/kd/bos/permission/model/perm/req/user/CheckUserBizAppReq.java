// Stand-in for the host platform's request of an app permission check.
package kd.bos.permission.model.perm.req.user;

public class CheckUserBizAppReq {
    private final Long userId;
    private final String appId;

    public CheckUserBizAppReq(Long userId, String appId) {
        this.userId = userId;
        this.appId = appId;
    }

    public Long getUserId() {
        return userId;
    }

    public String getAppId() {
        return appId;
    }
}
