// Stand-in for the host platform's KSQL parser: hands the text to druid's SQL parser and keeps what callers
// read, the kind of statement and its one table. A statement over several tables (a join) or text that is no
// single statement fails to parse.
package kd.bos.ksql.parser;

import java.util.List;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;

import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.stmt.SqlDeleteStmt;
import kd.bos.ksql.dom.stmt.SqlInsertStmt;
import kd.bos.ksql.dom.stmt.SqlSelectStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.dom.stmt.SqlUpdateStmt;
import kd.bos.ksql.exception.ParserException;

public class SqlStmtParser {
    private final String sql;

    public SqlStmtParser(String sql) {
        this.sql = sql;
    }

    public SqlStmt stmt() throws ParserException {
        List<SQLStatement> parsed;
        try {
            // The stub parses with druid's H2 dialect rather than the platform's own KSQL grammar.
            // Text parses here only when druid accepts it as H2 SQL, and druid's runtime errors
            // come back as ParserException carrying druid's message.
            parsed = SQLUtils.parseStatements(sql, DbType.h2);
        } catch (RuntimeException e) {
            throw new ParserException(e.getMessage());
        }
        if (parsed.size() != 1) {
            throw new ParserException("one statement expected: " + sql);
        }
        SQLStatement st = parsed.get(0);
        if (st instanceof SQLInsertStatement) {
            return new SqlInsertStmt(((SQLInsertStatement) st).getTableName().getSimpleName());
        }
        if (st instanceof SQLDeleteStatement) {
            return new SqlDeleteStmt(table(((SQLDeleteStatement) st).getTableSource()));
        }
        if (st instanceof SQLUpdateStatement) {
            return new SqlUpdateStmt(table(((SQLUpdateStatement) st).getTableSource()));
        }
        if (st instanceof SQLSelectStatement) {
            SQLSelectQueryBlock block = ((SQLSelectStatement) st).getSelect().getQueryBlock();
            if (block == null) {
                throw new ParserException("one query expected: " + sql);
            }
            return new SqlSelectStmt(new SqlSelect(table(block.getFrom())));
        }
        return new SqlStmt();
    }

    private SqlTableSource table(SQLTableSource source) throws ParserException {
        if (!(source instanceof SQLExprTableSource)) {
            throw new ParserException("one table expected: " + sql);
        }
        return new SqlTableSource(((SQLExprTableSource) source).getTableName(true));
    }
}
