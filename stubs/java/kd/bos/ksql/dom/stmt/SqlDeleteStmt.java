// Stand-in for the host platform's KSQL syntax tree: a delete statement and the table it deletes from.
package kd.bos.ksql.dom.stmt;

import kd.bos.ksql.dom.SqlTableSource;

public class SqlDeleteStmt extends SqlStmt {
    public Delete delete;

    public SqlDeleteStmt(SqlTableSource tableSource) {
        this.delete = new Delete();
        this.delete.tableSource = tableSource;
    }

    public static class Delete {
        public SqlTableSource tableSource;
    }
}
