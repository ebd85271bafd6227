// Stand-in for the host platform's KSQL syntax tree: one parsed statement (a kind the parser has no class for
// stays a plain SqlStmt).
package kd.bos.ksql.dom.stmt;

public class SqlStmt {
}
