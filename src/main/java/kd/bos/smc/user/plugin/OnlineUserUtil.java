package kd.bos.smc.user.plugin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.smc.user.DateRange;
import kd.bos.smc.user.mq.OnlineMaxNumberConsumer;
import kd.bos.smc.user.service.DateRangeDTO;
import kd.bos.smc.user.service.OnlineUserService;
import kd.bos.smc.user.utils.DateUtil;

/**
 * 在线用户工具
 * The sessions are the rows of bos_smc_onlinesession_his; the schedules record from them and from
 * the login consumer's counters: the online numbers now (bos_smc_onlineuser_num: datetime, anynum, webnum,
 * mobilenum), the users of a day (bos_smc_onlineuser_numday: datetime, onlinenumber) and each user's online time
 * per day (bos_smc_onlinetime: userid, datetime as yyyyMMdd, logintimes, onlinetime in hours).
 */
public final class OnlineUserUtil {

    public static final String SESSION = "bos_smc_onlinesession_his";
    public static final String ONLINE_NUM = "bos_smc_onlineuser_num";
    public static final String ONLINE_NUM_DAY = "bos_smc_onlineuser_numday";
    public static final String ONLINE_TIME = "bos_smc_onlinetime";
    private static final long HOUR = 3600 * 1000L;
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("customRegion", new DistributeCacheHAPolicy(true, true));

    private OnlineUserUtil() {
    }

    /**
     * 统计当日在线用户数
     * The users with a web or mobile session today.
     */
    public static void countOnlineUser() {
        Date now = new Date();
        Date today = getDate(getTime(now));
        Date tomorrow = getDate(getTime(today) + 1);
        Set<String> users = new HashSet<>();
        for (DynamicObject session : sessionsBetween(today, tomorrow)) {
            if (webOrMobile(session) && !end(session, now).before(today)) {
                users.add(session.getString("userid"));
            }
        }
        DynamicObject[] days = BusinessDataServiceHelper.load(ONLINE_NUM_DAY, "id,datetime,onlinenumber",
                new QFilter[] { new QFilter("datetime", "=", today) });
        DynamicObject day = days.length > 0 ? days[0] : BusinessDataServiceHelper.newDynamicObject(ONLINE_NUM_DAY);
        day.set("datetime", today);
        day.set("onlinenumber", users.size());
        SaveServiceHelper.save(new DynamicObject[] { day });
    }

    /**
     * 记录当前在线用户数
     * The login consumer's counters of the account, now.
     */
    public static void setOnlineNum() {
        String accountId = RequestContext.get().getAccountId();
        DynamicObject num = BusinessDataServiceHelper.newDynamicObject(ONLINE_NUM);
        num.set("datetime", new Date());
        num.set("anynum", counter(OnlineMaxNumberConsumer.ONLINE_NUM_MAX_ANY + "_" + accountId));
        num.set("webnum", counter(OnlineMaxNumberConsumer.ONLINE_NUM_MAX_WEB + "_" + accountId));
        num.set("mobilenum", counter(OnlineMaxNumberConsumer.ONLINE_NUM_MAX_MOBILE + "_" + accountId));
        SaveServiceHelper.save(new DynamicObject[] { num });
    }

    private static int counter(String key) {
        String value = CACHE.get(key);
        return value == null ? 0 : Math.max(0, Integer.parseInt(value));
    }

    /**
     * 会话超时
     * An open session past its expiry ends at its expiry.
     */
    public static void sessionTimeOut() {
        DynamicObject[] expired = BusinessDataServiceHelper.load(SESSION, "id,expiredtime,logouttime",
                new QFilter[] { new QFilter("logouttime", "is null", null), new QFilter("expiredtime", "<", new Date()) });
        for (DynamicObject session : expired) {
            session.set("logouttime", session.getDate("expiredtime"));
        }
        if (expired.length > 0) {
            SaveServiceHelper.save(expired);
        }
    }

    /**
     * 计算在线时长
     * For each user and day with web or mobile sessions, the logins of the day and the hours online in it
     * (a session without a logout counts until its expiry, or until now while it lasts); the days computed are
     * written anew.
     */
    public static void calculateOnlineTime() {
        Date now = new Date();
        Map<String, DynamicObject> times = new LinkedHashMap<>();
        for (DynamicObject session : BusinessDataServiceHelper.load(SESSION, "userid,client,logintime,logouttime,expiredtime", new QFilter[0])) {
            Date login = session.getDate("logintime");
            if (login == null || session.getString("userid") == null || !webOrMobile(session)) {
                continue;
            }
            Date logout = end(session, now);
            for (Date day = getDate(getTime(login)); day.before(logout); day = getDate(getTime(day) + 1)) {
                Date next = getDate(getTime(day) + 1);
                long overlap = Math.min(logout.getTime(), next.getTime()) - Math.max(login.getTime(), day.getTime());
                DynamicObject time = times.get(session.getString("userid") + "_" + getTime(day));
                if (time == null) {
                    time = BusinessDataServiceHelper.newDynamicObject(ONLINE_TIME);
                    time.set("userid", user(session.getString("userid")));
                    time.set("datetime", getTime(day));
                    time.set("logintimes", 0);
                    time.set("onlinetime", BigDecimal.ZERO);
                    times.put(session.getString("userid") + "_" + getTime(day), time);
                }
                if (!login.before(day)) {
                    time.set("logintimes", time.getInt("logintimes") + 1);
                }
                time.set("onlinetime", time.getBigDecimal("onlinetime").add(new BigDecimal(overlap).divide(new BigDecimal(HOUR), 4, BigDecimal.ROUND_HALF_UP)));
            }
        }
        Set<Long> days = times.values().stream().map(t -> t.getLong("datetime")).collect(Collectors.toSet());
        DeleteServiceHelper.delete(ONLINE_TIME, new QFilter[] { new QFilter("datetime", "in", days) });
        SaveServiceHelper.save(times.values().toArray(new DynamicObject[0]));
    }

    private static DynamicObject user(String userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user == null) {
            user = BusinessDataServiceHelper.newDynamicObject("bos_user");
            user.set("id", Long.valueOf(userId));
        }
        return user;
    }

    /** A day as a number such as 20261216. */
    public static Long getTime(Date date) {
        return Long.valueOf(DateUtil.getDateFormat(DateUtil.TIME_DATE_FORMAT).format(date));
    }

    /** Today as a number such as 20261216, or the first day of this month or year for Calendar.MONTH or YEAR. */
    public static Long getTime(int field) {
        Calendar calendar = Calendar.getInstance();
        if (field == Calendar.MONTH) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        } else if (field == Calendar.YEAR) {
            calendar.set(Calendar.DAY_OF_YEAR, 1);
        }
        return getTime(calendar.getTime());
    }

    /** The start of a day given as a number such as 20261216 (a day past a month's end rolls over). */
    public static Date getDate(Long time) {
        try {
            java.text.SimpleDateFormat format = DateUtil.getDateFormat(DateUtil.TIME_DATE_FORMAT);
            format.setLenient(true);
            return format.parse(String.valueOf(time));
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a day: " + time, e);
        }
    }

    /** The users of each day of the range (yyyy-MM-dd), as recorded by the daily count. */
    public static Map<String, Number> getYdata(DateRangeDTO dateRangeDTO) {
        Map<String, Number> users = new HashMap<>();
        new OnlineUserService().getUserNumByRange(dateRangeDTO).values().forEach(day -> users.put(
                DateUtil.getDateFormat(DateUtil.DEFAULT_DATE_FORMAT).format(day.getDate("datetime")), day.getInt("onlinenumber")));
        return users;
    }

    /**
     * The peak online number of a client (any, web, mobile) in each hour of the range's days, keyed by its minute
     * of the day ("605" for 10:05).
     */
    public static Map<String, Number> getMaxNumFromDate(DateRangeDTO dateRangeDTO, String client) {
        Date start = getDate(getTime(dateRangeDTO.getDateRange().getStartDate()));
        Date end = getDate(getTime(dateRangeDTO.getDateRange().getEndDate()) + 1);
        Map<Integer, int[]> hours = new HashMap<>(24);
        for (DynamicObject num : BusinessDataServiceHelper.load(ONLINE_NUM, "datetime,anynum,webnum,mobilenum",
                new QFilter[] { new QFilter("datetime", ">=", start), new QFilter("datetime", "<", end) }, "datetime")) {
            Calendar at = Calendar.getInstance();
            at.setTime(num.getDate("datetime"));
            int value = num.getInt(client + "num");
            int[] peak = hours.computeIfAbsent(at.get(Calendar.HOUR_OF_DAY), h -> new int[] { -1, -1 });
            if (value > peak[1]) {
                peak[0] = at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE);
                peak[1] = value;
            }
        }
        Map<String, Number> result = new LinkedHashMap<>(hours.size());
        hours.values().forEach(peak -> result.put(String.valueOf(peak[0]), peak[1]));
        return result;
    }

    /** Every day of a period counted from the current day: that day, its week (from Monday), month or year, or the range. */
    public static List<Date> getDateListByType(String dateType, Date currentDay, DateRange dateRange) throws ParseException {
        java.text.SimpleDateFormat format = DateUtil.getDateFormat(DateUtil.DEFAULT_DATE_FORMAT);
        Calendar from = Calendar.getInstance();
        from.setTime(format.parse(format.format(currentDay)));
        Calendar to = (Calendar) from.clone();
        switch (dateType) {
            case "dateTypeWeek":
                from.add(Calendar.DAY_OF_MONTH, -((from.get(Calendar.DAY_OF_WEEK) + 5) % 7));
                to.setTime(from.getTime());
                to.add(Calendar.DAY_OF_MONTH, 6);
                break;
            case "dateTypeMonth":
                from.set(Calendar.DAY_OF_MONTH, 1);
                to.set(Calendar.DAY_OF_MONTH, to.getActualMaximum(Calendar.DAY_OF_MONTH));
                break;
            case "dateTypeYear":
                from.set(Calendar.DAY_OF_YEAR, 1);
                to.set(Calendar.DAY_OF_YEAR, to.getActualMaximum(Calendar.DAY_OF_YEAR));
                break;
            case "dateTypeCustom":
                from.setTime(format.parse(format.format(dateRange.getStartDate())));
                to.setTime(format.parse(format.format(dateRange.getEndDate())));
                break;
            default:
                break;
        }
        List<Date> days = new ArrayList<>();
        for (; !from.after(to); from.add(Calendar.DAY_OF_MONTH, 1)) {
            days.add(from.getTime());
        }
        return days;
    }

    public static List<String> getDateListForFormat(List<Date> dates, String pattern) {
        java.text.SimpleDateFormat format = DateUtil.getDateFormat(pattern);
        return dates.stream().map(format::format).collect(Collectors.toList());
    }

    /** Today's online hours of all users. */
    public static String getOnlineTime() {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject time : BusinessDataServiceHelper.load(ONLINE_TIME, "onlinetime",
                new QFilter[] { new QFilter("datetime", "=", getTime(new Date())) })) {
            total = total.add(time.getBigDecimal("onlinetime"));
        }
        return total.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /** Today's peak online numbers by client: any, web, mobile. */
    public static Map<String, Integer> getMaxCountFromDB() {
        Date today = getDate(getTime(new Date()));
        Map<String, Integer> peaks = new HashMap<>(3);
        for (DynamicObject num : BusinessDataServiceHelper.load(ONLINE_NUM, "anynum,webnum,mobilenum",
                new QFilter[] { new QFilter("datetime", ">=", today) })) {
            for (String client : new String[] { "any", "web", "mobile" }) {
                peaks.merge(client, num.getInt(client + "num"), Math::max);
            }
        }
        return peaks;
    }

    private static boolean webOrMobile(DynamicObject session) {
        return "web".equals(session.getString("client")) || "mobile".equals(session.getString("client"));
    }

    /** A session ends at its logout; without one, at its expiry once that has passed, else it lasts until now. */
    private static Date end(DynamicObject session, Date now) {
        Date logout = session.getDate("logouttime");
        Date expiry = session.getDate("expiredtime");
        return logout != null ? logout : expiry != null && expiry.before(now) ? expiry : now;
    }

    private static DynamicObject[] sessionsBetween(Date start, Date end) {
        return BusinessDataServiceHelper.load(SESSION, "userid,client,logintime,logouttime,expiredtime", new QFilter[] {
                new QFilter("logintime", "<", end), new QFilter("logouttime", ">=", start).or(new QFilter("logouttime", "is null", null)) });
    }
}
