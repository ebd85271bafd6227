// Stand-in for the host platform's login strategy helper: a user's wrong-password count lives in the
// "login_wrongtimes" cache region under <account>_<user>_<client>.
package kd.bos.login.utils;

import kd.bos.dc.api.model.Account;
import kd.bos.standin.MemoryCache;

public class StrategeUtils {
    private StrategeUtils() {
    }

    public static void clearPasswordWrongTimes(Account account, String userId, String client) {
        MemoryCache.region("login_wrongtimes").remove(account.getAccountId() + "_" + userId + "_" + client);
    }
}
