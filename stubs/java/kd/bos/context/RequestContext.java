// Stand-in for the host platform's request context: one current context, set by the runner and by tests.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static RequestContext current = new RequestContext();

    private long currUserId;
    private String userName;
    private String accountId = "100";
    private String tenantId = "standin";
    private String api3rdAppId;
    private String globalSessionId;
    private long orgId;
    private String loginIP;
    private String client;
    private String userType;
    private String userOpenId;

    public static RequestContext get() {
        return current;
    }

    /** Makes a new current context (the stand-in's runner does this before each run). */
    public static RequestContext reset() {
        current = new RequestContext();
        return current;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    /** The user id as text ("-1" for a guest). */
    public String getUserId() {
        return String.valueOf(currUserId);
    }

    /** The user's cloud account id: the stand-in has none, so the user id stands for it. */
    public String getUid() {
        return String.valueOf(currUserId);
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    /** The address of the platform's pages (the "properties" setting domain.contextUrl). */
    public String getClientFullContextPath() {
        return kd.bos.url.UrlService.getDomainContextUrl();
    }

    public String getTenantId() {
        return tenantId;
    }

    /** The tenant's code: the stand-in's tenant id. */
    public String getTenantCode() {
        return tenantId;
    }

    /** The business partner the session works for (a session value, see SessionManager). */
    public Long getBizPartnerId() {
        Object id = kd.bos.standin.Store.settings("session").get("bizPartnerId");
        return id == null ? null : Long.valueOf(id.toString());
    }

    public Lang getLang() {
        return Lang.zh_CN;
    }

    public long getOrgId() {
        Object id = kd.bos.standin.Store.settings("session").get("orgId");
        return id == null ? orgId : Long.parseLong(id.toString());
    }

    public String getLoginIP() {
        return loginIP;
    }

    public String getClient() {
        return client;
    }

    public String getApi3rdAppId() {
        return api3rdAppId;
    }

    public void setApi3rdAppId(String api3rdAppId) {
        this.api3rdAppId = api3rdAppId;
    }

    /** The user's types ("1,2"): the "usertype" of his bos_user row, set by the runner. */
    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getUserOpenId() {
        return userOpenId;
    }

    public void setUserOpenId(String userOpenId) {
        this.userOpenId = userOpenId;
    }

    public String getTraceId() {
        return "trace-" + currUserId;
    }
}
