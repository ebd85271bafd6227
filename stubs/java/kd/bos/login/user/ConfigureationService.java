// Stand-in for the host platform's login configuration: an account's common parameters are the "common"
// settings.
package kd.bos.login.user;

import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.standin.Store;

public class ConfigureationService {
    private ConfigureationService() {
    }

    public static Map<String, Object> getCommonParameters(Account account) {
        return Store.settings("common");
    }
}
