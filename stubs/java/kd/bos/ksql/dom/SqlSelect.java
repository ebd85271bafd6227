// Stand-in for the host platform's KSQL syntax tree: a query and the table it reads.
package kd.bos.ksql.dom;

public class SqlSelect {
    public SqlTableSource tableSource;

    public SqlSelect(SqlTableSource tableSource) {
        this.tableSource = tableSource;
    }
}
