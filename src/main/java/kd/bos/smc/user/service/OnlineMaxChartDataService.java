/*
 * Builds a map from day (yyyy-MM-dd) to that day's peak online-user count. It converts the
 * requested date range into start and end bounds, loads the online-number records whose datetime
 * lies in between, and keeps the largest anynum value seen for each day. Days with no records are
 * absent from the map.
 */
package kd.bos.smc.user.service;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.smc.user.plugin.OnlineUserUtil;
import kd.bos.smc.user.utils.DateUtil;

/**
 * 峰值在线用户数
 * Each day's peak of online users (any client), from the recorded online numbers.
 */
public class OnlineMaxChartDataService implements ChartDataService {

    @Override
    public List<Integer> getXdata(DateRangeDTO dateRangeDTO) {
        return null;
    }

    @Override
    public Map<String, Number> getYdata(DateRangeDTO dateRangeDTO) {
        Date start = OnlineUserUtil.getDate(OnlineUserUtil.getTime(dateRangeDTO.getDateRange().getStartDate()));
        // One is added to the end date's converted time before it is turned back into a date. With
        // the strict "<" filter below, a record whose time converts to exactly the end value is
        // still included.
        Date end = OnlineUserUtil.getDate(OnlineUserUtil.getTime(dateRangeDTO.getDateRange().getEndDate()) + 1);
        DynamicObject[] nums = BusinessDataServiceHelper.load(OnlineUserUtil.ONLINE_NUM, "datetime,anynum",
                new QFilter[] { new QFilter("datetime", ">=", start), new QFilter("datetime", "<", end) });
        // Sized by record count, since there can be no more days than records.
        Map<String, Number> peaks = new HashMap<>(nums.length);
        for (DynamicObject num : nums) {
            // Each record's date gets a fresh yyyy-MM-dd format. merge keeps the larger count when
            // records share a day, so counts of 12 and 17 on one day give 17.
            peaks.merge(DateUtil.getDateFormat(DateUtil.DEFAULT_DATE_FORMAT).format(num.getDate("datetime")), num.getInt("anynum"),
                    (a, b) -> Math.max(a.intValue(), b.intValue()));
        }
        return peaks;
    }
}
