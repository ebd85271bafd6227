// Stand-in for the host platform's KSQL syntax tree: an update statement and the table it updates.
package kd.bos.ksql.dom.stmt;

import kd.bos.ksql.dom.SqlTableSource;

public class SqlUpdateStmt extends SqlStmt {
    public Update update;

    public SqlUpdateStmt(SqlTableSource updateTable) {
        this.update = new Update();
        this.update.updateTable = updateTable;
    }

    public static class Update {
        public SqlTableSource updateTable;
    }
}
