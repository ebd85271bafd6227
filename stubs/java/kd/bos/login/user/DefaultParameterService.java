// Stand-in for the host platform's default parameters: the rows of T_BAS_DEFAULT_PARAMS (raw SQL on the H2
// database).
package kd.bos.login.user;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;

public class DefaultParameterService {
    private DefaultParameterService() {
    }

    /** Stores a default parameter (raw SQL: the row of the key is replaced). */
    public static void updateDefaultParamsConfig(Account account, String key, String value) {
        DB.execute(DBRoute.base, "delete from T_BAS_DEFAULT_PARAMS where fparam_key = ?", new Object[] { key });
        DB.execute(DBRoute.base, "insert into T_BAS_DEFAULT_PARAMS (fparam_key, fparam_value, fparam_type) values (?, ?, '1')",
                new Object[] { key, value });
    }

    public static String getDefaultValueByKey(String key) {
        return DB.query(DBRoute.base, "select fparam_value from T_BAS_DEFAULT_PARAMS where fparam_key = ?", new Object[] { key },
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
