// Stand-in for the host platform's KSQL syntax tree: a select statement.
package kd.bos.ksql.dom.stmt;

import kd.bos.ksql.dom.SqlSelect;

public class SqlSelectStmt extends SqlStmt {
    public SqlSelect select;

    public SqlSelectStmt(SqlSelect select) {
        this.select = select;
    }
}
