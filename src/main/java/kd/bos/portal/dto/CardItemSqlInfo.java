/*
 * Immutable pair of one insert statement and its parameter rows, with one Object[] for each
 * execution of that statement. The list is kept as given, not copied.
 */
package kd.bos.portal.dto;

import java.util.List;

/**
 * 卡片统计项升级的插入语句及其参数
 */
public class CardItemSqlInfo {

    private final String sql;
    private final List<Object[]> params;

    public CardItemSqlInfo(String sql, List<Object[]> params) {
        this.sql = sql;
        this.params = params;
    }

    public String getSql() {
        return sql;
    }

    public List<Object[]> getParams() {
        return params;
    }
}
