/*
 * Runs the password strategy form bos_pswstrategy as user 10, with "--pk 1" to edit a stored
 * strategy or without it for a new one. The tests check field rules, save checks and how pswparam
 * is unpacked into fields and packed back.
 */
package kd.bos.portal.plugin;

import static kd.bos.standin.Runs.has;
import static kd.bos.standin.Runs.hasNo;
import static kd.bos.standin.Runs.run;

import java.util.List;

import org.junit.jupiter.api.Test;

class PswStrategyEditTest {
    private static List<String> edit(String... steps) throws Exception {
        // The six fixed arguments come first and the steps follow. The 6 must match the length of
        // the prefix array.
        String[] args = new String[6 + steps.length];
        System.arraycopy(new String[] { "form", "bos_pswstrategy", "--data", "examples/passwords.json", "--user", "10" }, 0, args, 0, 6);
        System.arraycopy(steps, 0, args, 6, steps.length);
        return run(args);
    }

    @Test
    void onlyAdministratorsAndNewStrategiesSwitchOffChecksWithoutCounts() throws Exception {
        // User 11 is not an administrator and is refused.
        has(run("form", "bos_pswstrategy", "--data", "examples/passwords.json", "--user", "11"), "[bos_pswstrategy] not opened: 只有管理员才能访问此页面。");
        List<String> lines = edit();
        has(lines, "[bos_pswstrategy] model {\"daily_changepsw_limit\":0,\"enable_graphic_code\":false,\"enable_lock\":true,\"enable_sms_code\":false,"
                + "\"forewarnday\":0,\"hascaseletter\":false,\"isletter\":false,\"lockcount\":5,\"lockterm\":30,\"max_same_chars\":0,\"max_seq_chars\":0,"
                + "\"minlength\":8,\"name\":\"\",\"number\":\"\",\"sms_count\":0,\"validity\":0,\"vercodectrl\":0}");
        // Turning on SMS codes while sms_count is still 0 is refused at once.
        has(edit("set:enable_sms_code=true"), "[bos_pswstrategy] error: 启用短信验证码，密码输错次数不能为空。");
    }

    @Test
    void passwordParametersUnpackAndPackBack() throws Exception {
        // Strategy 1 already has max_seq_chars 3 and daily_changepsw_limit 5 in pswparam. Setting
        // max_same_chars to 4 and saving writes all three back as numbers.
        List<String> lines = edit("--pk", "1", "set:max_same_chars=4", "op:save");
        has(lines, "[bos_pswstrategy] operation save done");
        // The escaped quotes appear because pswparam is a JSON string stored inside the row's
        // JSON.
        org.junit.jupiter.api.Assertions.assertTrue(lines.stream().anyMatch(l -> l.startsWith("update bos_pswstrategy 1 ")
                && l.contains("\"pswparam\":\"{\\\"max_seq_chars\\\":3,\\\"daily_changepsw_limit\\\":5,\\\"max_same_chars\\\":4}\"")), String.join("\n", lines));
        has(lines, "cache login_psw: remove 1100 (absent)");
    }

    @Test
    void zeroLockTermIsClearedAndItsTipStays() throws Exception {
        // A lock term of 0 is refused with a tip, and the value is cleared.
        List<String> lines = edit("--pk", "1", "set:lockterm=0");
        has(lines, "[bos_pswstrategy] field tip lockterm: 请填大于0的整数。");
        // The tip must be among the last two lines, and the final model line must show lockterm as
        // null.
        has(lines.subList(lines.size() - 2, lines.size()), "[bos_pswstrategy] field tip lockterm: 请填大于0的整数。");
        org.junit.jupiter.api.Assertions.assertTrue(lines.get(lines.size() - 1).contains("\"lockterm\":null"));
    }

    @Test
    void saveRefusesInconsistentStrategies() throws Exception {
        // Validity is set to 0 and then to 30, and forewarnday to 30; 30 is not greater than 30,
        // so that check fails. minlength 21 is outside 6 to 20, and lockcount 0 fails with locking
        // on. All three errors appear, and the save is cancelled.
        List<String> lines = edit("--pk", "1", "set:validity=0", "set:validity=30", "set:forewarnday=30", "set:minlength=21", "set:lockcount=0", "op:save");
        has(lines, "[bos_pswstrategy] error: “密码有效期（天）”应大于“失效预警期（天）”。");
        has(lines, "[bos_pswstrategy] error: “密码最小长度”字段需输入6-20的数字。");
        has(lines, "[bos_pswstrategy] error: 启用账号锁定，密码输错次数和锁定时长不能为空。");
        has(lines, "[bos_pswstrategy] operation save cancelled");
        hasNo(lines, "update bos_pswstrategy");
        // The stored pswparam holds strings ("2", "3", "5"), which appear in the model as the
        // numbers 2, 3 and 5 in their own fields.
        has(edit("--pk", "1", "set:validity=0"), "[bos_pswstrategy] model {\"id\":1,\"number\":\"PS01\",\"name\":\"标准策略\",\"minlength\":8,\"isletter\":true,"
                + "\"hascaseletter\":true,\"pswparam\":\"{\\\"max_same_chars\\\":\\\"2\\\",\\\"max_seq_chars\\\":\\\"3\\\",\\\"daily_changepsw_limit\\\":\\\"5\\\"}\","
                + "\"validity\":0,\"forewarnday\":0,\"lockcount\":5,\"lockterm\":30,\"enable_lock\":true,\"isdefault\":true,\"daily_changepsw_limit\":5,"
                + "\"enable_graphic_code\":false,\"enable_sms_code\":false,\"max_same_chars\":2,\"max_seq_chars\":3,\"sms_count\":0,\"vercodectrl\":0}");
    }
}
