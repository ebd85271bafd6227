// Stand-in for the host platform's data centre account.
package kd.bos.dc.api.model;

public class Account {
    private final String accountId;
    private final String tenantId;

    public Account(String accountId, String tenantId) {
        this.accountId = accountId;
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    /** The account's name: the "account" settings' "name" (seeded by "$account"), else its id. */
    public String getAccountName() {
        Object name = kd.bos.standin.Store.settings("account").get("name");
        return name == null ? accountId : name.toString();
    }

    public String getTenantId() {
        return tenantId;
    }
}
