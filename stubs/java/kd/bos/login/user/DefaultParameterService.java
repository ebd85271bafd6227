// Stand-in for the host platform's default parameters: the rows of T_BAS_DEFAULT_PARAMS (raw SQL on the H2
// database).
package kd.bos.login.user;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DefaultParameterService {
    private DefaultParameterService() {
    }

    public static String getDefaultValueByKey(String key) {
        return DB.query(DBRoute.base, "select fparam_value from T_BAS_DEFAULT_PARAMS where fparam_key = ?", new Object[] { key },
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
