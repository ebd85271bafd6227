/*
 * Builds a map from day (yyyy-MM-dd) to the whole-number total of online time for that day. It
 * loads the online-time records whose long datetime lies within the converted range, sums each
 * day's onlinetime values exactly as BigDecimal, and rounds each day's sum only at the end. Days
 * with no records are absent from the map.
 */
package kd.bos.smc.user.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.smc.user.plugin.OnlineUserUtil;
import kd.bos.smc.user.utils.DateUtil;

/**
 * 在线时长
 * Each day's online hours of all users (whole hours), from the computed online time.
 */
public class OnlineTimeChartDataService implements ChartDataService {

    @Override
    public List<Integer> getXdata(DateRangeDTO dateRangeDTO) {
        return null;
    }

    @Override
    public Map<String, Number> getYdata(DateRangeDTO dateRangeDTO) {
        // Both bounds stay as the long values from OnlineUserUtil.getTime because this datetime
        // field is a long, read back with getLong below. The end bound is inclusive here.
        Long start = OnlineUserUtil.getTime(dateRangeDTO.getDateRange().getStartDate());
        Long end = OnlineUserUtil.getTime(dateRangeDTO.getDateRange().getEndDate());
        DynamicObject[] times = BusinessDataServiceHelper.load(OnlineUserUtil.ONLINE_TIME, "datetime,onlinetime",
                new QFilter[] { new QFilter("datetime", ">=", start), new QFilter("datetime", "<=", end) });
        Map<String, BigDecimal> hours = new HashMap<>(times.length);
        // Each long datetime is turned back into a date before formatting. BigDecimal::add
        // accumulates records of the same day without rounding.
        for (DynamicObject time : times) {
            hours.merge(DateUtil.getDateFormat(DateUtil.DEFAULT_DATE_FORMAT).format(OnlineUserUtil.getDate(time.getLong("datetime"))),
                    time.getBigDecimal("onlinetime"), BigDecimal::add);
        }
        Map<String, Number> result = new HashMap<>(hours.size());
        // Rounds half up to zero decimals. A day of 2.5 plus 1.0 sums to 3.5 and is stored as 4,
        // while 3.49 gives 3.
        hours.forEach((day, sum) -> result.put(day, sum.setScale(0, BigDecimal.ROUND_HALF_UP).intValue()));
        return result;
    }
}
