// Stand-in for the host platform's account lookup: the account of an id is the current tenant's.
package kd.bos.dc.utils;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;

public class AccountUtils {
    private AccountUtils() {
    }

    public static Account getAccountById(String accountId) {
        return new Account(accountId, RequestContext.get().getTenantId());
    }

    /** The stand-in has one environment with the current account. */
    public static java.util.List<Account> getAllAccountsOfCurrentEnv() {
        return java.util.List.of(getAccountById(RequestContext.get().getAccountId()));
    }

    public static java.util.List<Account> getAllAccounts(String tenantId) {
        return getAllAccountsOfCurrentEnv();
    }

    public static Account getCorrectAccount(String accountId, String tenantId) {
        return new Account(accountId, tenantId);
    }
}
