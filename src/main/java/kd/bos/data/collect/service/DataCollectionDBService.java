/*
 * Stores each account's collected events in t_bas_datacollect and moves them through a push cycle.
 * addData inserts with fgroupid 0, getAllUnsentDataByBatch picks a batch of those, handleGroupData
 * stamps them with a push group id, and removeByProjectId deletes that group once it is
 * acknowledged. getAllSentDataByBatch reads rows still waiting for acknowledgement.
 * removeAllExpiredData deletes rows by age alone, sent or not, and every statement filters on the
 * account id through DBRoute.base.
 */
package kd.bos.data.collect.service;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.data.collect.model.DataCollectSave;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;

/**
 * 采集数据存储
 * The events of each account in t_bas_datacollect until the browser acknowledges their push group
 * (fgroupid 0 while unsent). An event older than a week has expired.
 */
public final class DataCollectionDBService {

    /**
     * 7 × 24 × 3600 × 1000 = 604,800,000 ms; the final long factor makes the product a long.
     */
    private static final long EXPIRY = 7 * 24 * 3600 * 1000L;
    /**
     * The order must match the placeholders in addData and the reads in row; fgroupid comes last
     * so the insert can put a literal 0 there.
     */
    private static final String COLUMNS = "fid, fuserid, feventid, fappid, fformid, fbillformid, feventname, fcusdata, fcreatetime, "
            + "finstancenum, fprojectid, fstoreid, fgroupid";

    private DataCollectionDBService() {
    }

    public static void addData(Account account, DataCollectSave data) {
        // Thirteen parameters: twelve for the columns before fgroupid, then the account id after
        // the literal 0. creatTime must be non-null for the Timestamp conversion.
        DB.execute(DBRoute.base, "insert into t_bas_datacollect (" + COLUMNS + ", faccountid) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?)",
                new Object[] { data.getId(), data.getUserId(), data.getEventId(), data.getAppId(), data.getFormId(), data.getBillformId(),
                        data.getEventName(), data.getCusData(), new Timestamp(data.getCreatTime().getTime()), data.getInstanceNum(),
                        data.getProjectId(), data.getStoreId(), account.getAccountId() });
    }

    public static void removeAllExpiredData(Account account) {
        // The cutoff is now minus EXPIRY at call time: a call at noon on day 10 deletes rows
        // created before noon on day 3, whatever their group.
        DB.execute(DBRoute.base, "delete from t_bas_datacollect where faccountid = ? and fcreatetime < ?",
                new Object[] { account.getAccountId(), new Timestamp(new Date().getTime() - EXPIRY) });
    }

    /** The account's first unsent events, oldest first. */
    public static List<DataCollectSave> getAllUnsentDataByBatch(Account account, int batchNum) {
        return query("where faccountid = ? and fgroupid = 0", account, batchNum);
    }

    /** The account's first sent (unacknowledged) events, oldest first. */
    public static List<DataCollectSave> getAllSentDataByBatch(Account account, int batchNum) {
        return query("where faccountid = ? and fgroupid <> 0", account, batchNum);
    }

    /** The events are sent in the push group. */
    public static void handleGroupData(Account account, List<Long> ids, Long groupId) {
        // Issues one update per id; an empty list changes nothing. The account filter means an id
        // belonging to another account is not stamped.
        for (Long id : ids) {
            DB.execute(DBRoute.base, "update t_bas_datacollect set fgroupid = ? where faccountid = ? and fid = ?",
                    new Object[] { groupId, account.getAccountId(), id });
        }
    }

    /** The browser acknowledged a push group: its events are done. */
    public static void removeByProjectId(Account account, Long groupId) {
        // Deletes every row of the group in one statement; passing 0 as the group would match the
        // unsent rows.
        DB.execute(DBRoute.base, "delete from t_bas_datacollect where faccountid = ? and fgroupid = ?",
                new Object[] { account.getAccountId(), groupId });
    }

    private static List<DataCollectSave> query(String where, Account account, int batchNum) {
        // Ordering by fcreatetime and then fid makes each batch oldest first, with ties broken by
        // id.
        return DB.query(DBRoute.base, "select " + COLUMNS + " from t_bas_datacollect " + where + " order by fcreatetime, fid",
                new Object[] { account.getAccountId() }, rs -> {
                    List<DataCollectSave> rows = new ArrayList<>();
                    // The limit is applied while reading, not in SQL. rs.next() runs first, so
                    // with batchNum 2 the third row is advanced past but not read. A batchNum of 0
                    // or less yields an empty list.
                    while (rs.next() && rows.size() < batchNum) {
                        rows.add(row(rs));
                    }
                    return rows;
                });
    }

    private static DataCollectSave row(ResultSet rs) throws SQLException {
        DataCollectSave data = new DataCollectSave();
        data.setId(rs.getLong("fid"));
        data.setUserId(rs.getString("fuserid"));
        data.setEventId(rs.getString("feventid"));
        data.setAppId(rs.getString("fappid"));
        data.setFormId(rs.getString("fformid"));
        data.setBillformId(rs.getString("fbillformid"));
        data.setEventName(rs.getString("feventname"));
        data.setCusData(rs.getString("fcusdata"));
        data.setCreatTime(rs.getTimestamp("fcreatetime"));
        data.setInstanceNum(rs.getString("finstancenum"));
        data.setProjectId(rs.getString("fprojectid"));
        data.setStoreId(rs.getString("fstoreid"));
        // getLong returns 0 for a SQL NULL, which reads the same as the unsent marker.
        data.setGroupId(rs.getLong("fgroupid"));
        return data;
    }
}
