/*
 * Queries stored online-user records for reports. It reads daily online numbers from
 * bos_smc_onlineuser_numday, and session rows from bos_smc_onlinesession_his narrowed to web and
 * mobile clients. Range dates pass through OnlineUserUtil before querying.
 */
package kd.bos.smc.user.service;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.smc.user.DateRange;
import kd.bos.smc.user.plugin.OnlineUserUtil;

/**
 * 在线用户有关报表的数据模板类
 */
public class OnlineUserService {

    public Map<Object, DynamicObject> getUserNumByRange(DateRangeDTO dateRangeDTO) {
        Date start = getDateTime(dateRangeDTO.getDateRange().getStartDate());
        Date end = getDateTime(dateRangeDTO.getDateRange().getEndDate());
        // Both bounds are inclusive after passing through getDateTime; results come back ordered
        // by datetime.
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("bos_smc_onlineuser_numday", "onlinenumber,datetime", new QFilter[]{new QFilter("datetime", ">=", start).and(new QFilter("datetime", "<=", end))}, "datetime");
        return loadFromCache;
    }

    /**
     * Round trip through OnlineUserUtil.getTime and getDate; the date that comes back depends on
     * those helpers.
     */
    private Date getDateTime(Date date) {
       Long time = OnlineUserUtil.getTime(date);
       return OnlineUserUtil.getDate(time);
    }


    /**
     * Picks sessions that overlap the range: logged in before the day after the end date, and either
     * logged out on or after the converted start or not logged out yet. At most 10000 rows are
     * loaded, newest login first, before client filtering.
     */
    public List<DynamicObject> getUserDeatilByDaily(DateRange dateRange) {
        Date start = getDateTime(dateRange.getStartDate());
        Date afterEnd = OnlineUserUtil.getDate(OnlineUserUtil.getTime(dateRange.getEndDate()) + 1);
        QFilter loginTimeFilter = new QFilter("logintime", "<", afterEnd);
        QFilter logoutTimeFilter =new QFilter("logouttime", ">=", start).or("logouttime", "is null", null);
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_smc_onlinesession_his", "userid,username,loginip,client,logintime,logouttime", new QFilter[]{loginTimeFilter.and(logoutTimeFilter)},"logintime desc", 10000);
        return filterData(load, "any");
    }

    /**
     * 按客户端类型手动过滤数据
     */
    private List<DynamicObject> filterData(DynamicObject[] load, String type) {
        // Rows from any client besides web or mobile are dropped, and a type value other than any,
        // web or mobile drops every row.
        return Arrays.stream(load).filter(v -> {
            if ("any".equals(type)) {
                return "web".equals(v.getString("client")) || "mobile".equals(v.getString("client"));
            } else if ("web".equals(type)) {
                return "web".equals(v.getString("client"));
            } else if ("mobile".equals(type)) {
                return "mobile".equals(v.getString("client"));
            } else {
                return false;
            }
        }).collect(Collectors.toList());
    }
}
