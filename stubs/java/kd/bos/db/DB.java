// Stand-in for the host platform's raw SQL access: runs on the stand-in's H2 database (a SqlParameter binds its
// value); writes are printed.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import kd.bos.standin.Out;
import kd.bos.standin.Sql;
import kd.bos.standin.Store;

public class DB {
    private DB() {
    }

    /** The stand-in's database is H2; the "properties" setting db.type names another kind for a run. */
    public static DBType getDBType(DBRoute route) {
        Object type = Store.settings("properties").get("db.type");
        return type == null ? DBType.H2 : DBType.valueOf(type.toString());
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            Out.print("sql: " + sql + " " + Arrays.toString(params));
            ps.execute();
            return true;
        } catch (Exception e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws Exception {
        PreparedStatement ps = Sql.connection().prepareStatement(sql.trim().replaceAll(";$", ""));
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i] instanceof kd.bos.dataentity.SqlParameter ? ((kd.bos.dataentity.SqlParameter) params[i]).getValue() : params[i]);
        }
        return ps;
    }
}
