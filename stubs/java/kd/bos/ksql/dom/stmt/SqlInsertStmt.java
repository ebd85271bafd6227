// Stand-in for the host platform's KSQL syntax tree: an insert statement and the table it inserts into.
package kd.bos.ksql.dom.stmt;

public class SqlInsertStmt extends SqlStmt {
    public Insert insert;

    public SqlInsertStmt(String tableName) {
        this.insert = new Insert();
        this.insert.tableName = tableName;
    }

    public static class Insert {
        public String tableName;
    }
}
