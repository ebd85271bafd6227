// Stand-in for the host platform's request context of a thread: the current context takes an account and
// tenant until it is closed.
package kd.bos.db;

import kd.bos.context.RequestContext;

public class RequestContextInfo {
    private final String tenantId;
    private final String accountId;

    public RequestContextInfo(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public AutoCloseable setupThreadRequestContext() {
        RequestContext rc = RequestContext.get();
        String oldTenant = rc.getTenantId();
        String oldAccount = rc.getAccountId();
        rc.setTenantId(tenantId);
        rc.setAccountId(accountId);
        return () -> {
            rc.setTenantId(oldTenant);
            rc.setAccountId(oldAccount);
        };
    }
}
