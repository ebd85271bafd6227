// Stand-in for the host platform's common parameters of a data centre: the store's "common" settings.
package kd.bos.login.utils;

import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.standin.Store;

public class ParametersUtils {
    private ParametersUtils() {
    }

    public static Map<String, Object> getCommonParameters(Account account) {
        return Store.settings("common");
    }
}
