// The host stand-in's raw SQL: an in-memory H2 database over JDBC, made from standin/schema.sql.
package kd.bos.standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public final class Sql {
    private static Connection connection;

    private Sql() {
    }

    public static synchronized Connection connection() {
        try {
            if (connection == null) {
                connection = DriverManager.getConnection("jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1");
                script("classpath:/standin/schema.sql");
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    static void reset() {
        try (Statement st = connection().createStatement()) {
            st.execute("DROP ALL OBJECTS");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        script("classpath:/standin/schema.sql");
    }

    /** Runs one statement of the stand-in's own (not printed). */
    public static void update(String sql, Object... params) {
        try (java.sql.PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a script file (a path, or classpath:/...) on the database. */
    public static void script(String file) {
        try (Statement st = connection().createStatement()) {
            st.execute("RUNSCRIPT FROM '" + file.replace("'", "''") + "' CHARSET 'UTF-8'");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
