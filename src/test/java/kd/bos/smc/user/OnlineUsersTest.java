/*
 * Exercises online-user tracking. The MQ consumer handles login and logout messages, three
 * schedules record counts, the day's number and closed expired sessions, and the
 * bos_smc_onlineuser monitor form works across its tabs. Most runs read examples/online.json, and
 * online counters are read back from the MemoryCache region "customRegion". day() builds dates
 * relative to the run date so the expected strings follow it. monitor() puts the fixed form
 * arguments ahead of the steps, and model() parses the last model line the form printed.
 */
package kd.bos.smc.user;

import static kd.bos.standin.Runs.has;
import static kd.bos.standin.Runs.hasNo;
import static kd.bos.standin.Runs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.smc.user.mq.OnlineMaxNumberConsumer;
import kd.bos.standin.MemoryCache;

class OnlineUsersTest {
    private static final String CONSUMER = OnlineMaxNumberConsumer.class.getName();

    /**
     * Today shifted by offset days and formatted; for example on January 1, day(-1, "MM-dd") gives
     * "12-31".
     */
    static String day(int offset, String pattern) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat(pattern).format(c.getTime());
    }

    static List<String> monitor(String... steps) throws Exception {
        // The six fixed arguments come first and the steps follow in order; monitor("set:x=1")
        // builds seven arguments.
        String[] args = new String[6 + steps.length];
        System.arraycopy(new String[] { "form", "bos_smc_onlineuser", "--data", "examples/online.json", "--user", "10" }, 0, args, 0, 6);
        System.arraycopy(steps, 0, args, 6, steps.length);
        return run(args);
    }

    static JSONObject model(List<String> lines) {
        // reduce keeps the last matching line, and orElseThrow fails the test when the form
        // printed no model. The JSON starts at the first '{'.
        String last = lines.stream().filter(l -> l.startsWith("[bos_smc_onlineuser] model ")).reduce((a, b) -> b).orElseThrow();
        return JSON.parseObject(last.substring(last.indexOf('{')));
    }

    static boolean stored(List<String> lines, String start, String part) {
        return lines.stream().anyMatch(l -> l.startsWith(start) && l.contains(part));
    }

    @Test
    void loginAndLogoutMessagesKeepTheRowsAndCounters() throws Exception {
        // Login of user 10 on the web with session s-10-new; loginIp holds two comma-separated
        // addresses.
        List<String> lines = run("mq", CONSUMER, "{\"login\":true,\"type\":\"web\",\"sessionId\":\"s-10-new\",\"sessionInfo\":{\"userid\":\"10\","
                + "\"client\":\"web\",\"loginIp\":\"10.0.0.10,10.0.0.1\",\"language\":\"en_US\",\"loginTime\":\"2026-12-16 10:00:00\","
                + "\"sessionId\":\"s-10-new\"}}", "--data", "examples/online.json");
        has(lines, "mq: ack message-1");
        assertTrue(stored(lines, "insert bos_smc_onlinesession_his ", "\"sessionid\":\"s-10-new\""));
        has(lines, "update bos_user 10 {\"id\":10,\"name\":\"张三\",\"syslang\":\"en_US\",\"lastlogintime\":\"2026-12-16 10:00:00\",\"lastloginip\":\"10.0.0.10\"}");
        // After this login the counters are 2 for web, 3 for any client and 1 for today's count.
        assertEquals("2", MemoryCache.region("customRegion").get("svc:login:onlineUserNum:web_100"));
        assertEquals("3", MemoryCache.region("customRegion").get("svc:login:onlineUserNum:any_100"));
        assertEquals("1", MemoryCache.region("customRegion").get("svc:login:countTodayOnlineUser:any_100"));

        // Logging out session s-12-mobile sets today's logout time on history row 2 and brings the
        // mobile counter to "0".
        lines = run("mq", CONSUMER, "{\"logout\":true,\"sessionId\":\"s-12-mobile\"}", "--data", "examples/online.json");
        assertTrue(stored(lines, "update bos_smc_onlinesession_his 2 ", "\"logouttime\":\"" + day(0, "yyyy-MM-dd")));
        assertEquals("0", MemoryCache.region("customRegion").get("svc:login:onlineUserNum:mobile_100"));
        // A body that is not JSON is discarded, not acked.
        has(run("mq", CONSUMER, "not json", "--data", "examples/online.json"), "mq: discard message-1");
    }

    @Test
    void schedulesRecordNumbersCountTheDayAndCloseExpiredSessions() throws Exception {
        // The count schedule stores 2 users in all: 1 web and 1 mobile.
        assertTrue(stored(run("task", "kd.bos.smc.user.plugin.OnlineUserNumSchedule", "--data", "examples/online.json"),
                "insert bos_smc_onlineuser_num ", "\"anynum\":2,\"webnum\":1,\"mobilenum\":1"));
        // The daily schedule stores today's midnight with 2 users under the first new id, 100000.
        has(run("task", "kd.bos.smc.user.plugin.OnlineDailyNumSchedule", "--data", "examples/online.json"),
                "insert bos_smc_onlineuser_numday 100000 {\"datetime\":\"" + day(0, "yyyy-MM-dd") + " 00:00:00\",\"onlinenumber\":2,\"id\":100000}");
        List<String> lines = run("task", "kd.bos.smc.user.plugin.SessionTimeOutSchedule", "--data", "examples/online.json");
        // Session 5 gets a logout time of 10:00 two days ago, while session 1 gets no line at all.
        assertTrue(stored(lines, "update bos_smc_onlinesession_his 5 ", "\"logouttime\":\"" + day(-2, "yyyy-MM-dd") + " 10:00:00\""));
        hasNo(lines, "bos_smc_onlinesession_his 1 ");
    }

    @Test
    void monitorShowsTodaysPeaksAndOpenSessionsByClient() throws Exception {
        // With the mobile radio chosen the chart shows "8:05=1, 9:35=2". online_num is printed as
        // 2 and also as 1, and the open-session grid lists only user 12.
        List<String> lines = monitor("set:radiogroup_num=mobile");
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[bos_smc_onlineuser] chart_online_num ") && l.contains("8:05=1, 9:35=2")));
        has(lines, "[bos_smc_onlineuser] online_num text: 2");
        has(lines, "[bos_smc_onlineuser] online_num text: 1");
        assertEquals(List.of("12"), model(lines).getJSONArray("entryentity").stream().map(r -> ((JSONObject) r).getString("userid")).toList());
    }

    @Test
    void historyOfARangeListsItsLastDayAndRefusesOverAYear() throws Exception {
        // A range of the three days before today gives one x label per day, with counts 1, 0 and
        // 1, and three grid rows.
        List<String> lines = monitor("tab:tabap/tabpage_online_detail", "set:daterangefield1_startdate=" + day(-3, "yyyy-MM-dd"),
                "set:daterangefield1_enddate=" + day(-1, "yyyy-MM-dd"));
        has(lines, "[bos_smc_onlineuser] chart_online_detail x: [" + day(-3, "MM-dd") + ", " + day(-2, "MM-dd") + ", " + day(-1, "MM-dd") + "] y: [1, 0, 1]");
        assertEquals(3, model(lines).getJSONArray("entryentity11").size());
        // From 2020-01-01 to yesterday is over a year, so the form shows the error and clears both
        // range fields.
        lines = monitor("tab:tabap/tabpage_online_detail", "set:daterangefield1_startdate=2020-01-01", "set:daterangefield1_enddate=" + day(-1, "yyyy-MM-dd"));
        has(lines, "[bos_smc_onlineuser] error: 时间跨度不能超过一年，请重新选择。");
        JSONObject model = model(lines);
        assertTrue(model.get("daterangefield1_startdate") == null && model.get("daterangefield1_enddate") == null, model.toString());
    }

    @Test
    void clickingAHistoryPointListsThatDaysSessions() throws Exception {
        // Clicking the first day's point narrows the detail grid to one row, user 12.
        List<String> lines = monitor("tab:tabap/tabpage_online_detail", "set:daterangefield1_startdate=" + day(-3, "yyyy-MM-dd"),
                "set:daterangefield1_enddate=" + day(-1, "yyyy-MM-dd"), "event:chart_online_detail/click=" + day(-3, "MM-dd"));
        assertEquals("12", model(lines).getJSONArray("entryentity11").getJSONObject(0).getString("userid_detail"));
        assertEquals(1, model(lines).getJSONArray("entryentity11").size());
    }

    @Test
    void peaksOfARange() throws Exception {
        // The peak chart's y values pair each day with its peak: 0 two days ago and 3 yesterday.
        has(monitor("tab:tabap/tabpage_online_max", "set:daterangefield_startdate_m=" + day(-2, "yyyy-MM-dd"), "set:daterangefield_enddate_m=" + day(-1, "yyyy-MM-dd")),
                "[bos_smc_onlineuser] chart_online_max x: [" + day(-2, "MM-dd") + ", " + day(-1, "MM-dd") + "] y: [" + day(-2, "MM-dd") + "=0, " + day(-1, "MM-dd") + "=3]");
    }

    @Test
    void onlineTimeOfARangeCountsWebAndMobileUntilExpiryAndAHalfRangeElsewhereDoesNotBreakIt() throws Exception {
        // The peak tab gets its own range first. The time tab then gets yesterday as both start
        // and end.
        List<String> lines = monitor("tab:tabap/tabpage_online_max", "set:daterangefield_startdate_m=" + day(-2, "yyyy-MM-dd"),
                "set:daterangefield_enddate_m=" + day(-1, "yyyy-MM-dd"), "tab:tabap/tabpage_noline_time", "set:daterangefield_startdate=" + day(-1, "yyyy-MM-dd"),
                "set:daterangefield_enddate=" + day(-1, "yyyy-MM-dd"));
        // The stored row's datetime is an unquoted yyyyMMdd number and its online time is 8.5000
        // hours from one login. The chart shows 9 for that day while the grid shows 8.50.
        assertTrue(stored(lines, "insert bos_smc_onlinetime ", "\"datetime\":" + day(-1, "yyyyMMdd") + ",\"logintimes\":1,\"onlinetime\":8.5000"), String.join("\n", lines));
        has(lines, "[bos_smc_onlineuser] chart_online_time x: [" + day(-1, "MM-dd") + "] y: [9]");
        // The online_time text must not end with " 0.00".
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[bos_smc_onlineuser] online_time text: ") && !l.endsWith(" 0.00")));
        JSONObject row = model(lines).getJSONArray("entryentity1").getJSONObject(0);
        assertTrue(model(lines).getJSONArray("entryentity1").size() == 1 && "11".equals(row.getString("userid_time")) && "8.50".equals(row.getString("onlinetime_count")), row.toString());
    }

    @Test
    void weekOnTheTimeTabListsTheUsersFromItsMondayInWhateverMonth() throws Exception {
        // Days back to this week's Monday: DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so
        // (d+5)%7 is 0 on Monday, 2 on Wednesday and 6 on Sunday, and monday is its negative.
        int monday = -((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7);
        Path data = Files.createTempFile("week", ".json");
        // Writes two web sessions of one hour each: user 11 on Monday and user 12 on the day
        // before. %+d always writes a sign, for example "today-2 08:00" or "today+0 08:00".
        Files.writeString(data, String.format("{\"bos_smc_onlinesession_his\":[{\"id\":1,\"userid\":\"11\",\"client\":\"web\",\"logintime\":\"today%+d 08:00\","
                + "\"logouttime\":\"today%+d 09:00\"},{\"id\":2,\"userid\":\"12\",\"client\":\"web\",\"logintime\":\"today%+d 08:00\",\"logouttime\":\"today%+d 09:00\"}]}",
                monday, monday, monday - 1, monday - 1));
        // With time option 2 only user 11 is listed, so the Sunday before Monday is left out even
        // when it falls in another month.
        List<String> lines = run("form", "bos_smc_onlineuser", "--data", data.toString(), "--user", "10", "tab:tabap/tabpage_noline_time", "set:radiogroup_time=2");
        assertEquals(List.of("11"), model(lines).getJSONArray("entryentity1").stream().map(r -> ((JSONObject) r).getString("userid_time")).toList());
    }

    @Test
    void refreshResetsTheTabAndLogoutEndsTheSelectedSessions() throws Exception {
        // Steps in order: refresh on the detail tab, switch to the count tab, and log out with
        // nothing chosen to get the tip. Then choose rows 0 and 1, log out, answer Yes to the
        // confirm, and open the login log.
        List<String> lines = monitor("tab:tabap/tabpage_online_detail", "item:toolbarap/baritemap_reflesh", "tab:tabap/tabpage_online_num",
                "op:logoutuser", "row:entryentity/0,1", "op:logoutuser", "confirm:Yes", "click:gotologinlog");
        has(lines, "[bos_smc_onlineuser] success: 刷新成功。");
        has(lines, "[bos_smc_onlineuser] shown: baritemap_exp_detail");
        has(lines, "[bos_smc_onlineuser] tip: 请选择要执行的数据。");
        has(lines, "[bos_smc_onlineuser] confirm (OKCancel): 注销选中的2个会话，被注销会话的用户将自动退出登录，操作无法恢复，请谨慎操作。");
        // Both chosen sessions end on one line, each with its user, and the users get a message.
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("sessions ended: ") && l.contains("s-12-mobile (user 12)") && l.contains("s-11-web (user 11)")
                && l.contains("message: 您的账号已于")), String.join("\n", lines));
        // The audit line names user 12 and its IP.
        has(lines, "audit log: bos_user 退出: 注销退出成功。, user 12 from 10.0.0.12");
        has(lines, "[bos_smc_onlineuser] success: 注销成功。");
        has(lines, "[bos_login_log_new.list] open MainNewTabPage (no view file: no plug-ins)");
    }
}
