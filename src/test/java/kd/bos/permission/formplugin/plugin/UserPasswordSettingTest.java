/*
 * Drives bos_user_setpassword as administrator user 10 to set another user's password, using
 * examples/passwords.json and examples/passwords.sql. The tests check the update written for a
 * good password, the cache entries removed and the sessions ended. They also check the tip
 * returned for each bad input, and the strategy rules on length, letters, case, repeated
 * characters and character runs.
 */
package kd.bos.permission.formplugin.plugin;

import static kd.bos.standin.Runs.has;
import static kd.bos.standin.Runs.hasNo;
import static kd.bos.standin.Runs.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class UserPasswordSettingTest {
    /**
     * The template ends in click:btn_psw at index 10. The steps are copied over from index 10 and
     * the click is put back last. For example, one step gives twelve arguments: the ten fixed
     * ones, that step, then the click. With no steps, the click stays at index 10.
     */
    private static List<String> setPassword(String user, String... steps) throws Exception {
        String[] args = new String[11 + steps.length];
        System.arraycopy(new String[] { "form", "bos_user_setpassword", "--data", "examples/passwords.json", "--sql", "examples/passwords.sql",
                "--user", "10", "--param", "userId=" + user, "click:btn_psw" }, 0, args, 0, 11);
        System.arraycopy(steps, 0, args, 10, steps.length);
        args[args.length - 1] = "click:btn_psw";
        return run(args);
    }

    @Test
    void goodPasswordIsStoredAndTheUserStartsAfresh() throws Exception {
        // A good password unlocks the user, resets errcount to 0, stores the password digest and
        // sets psweffectivedate.
        List<String> lines = setPassword("11", "set:newpsw=Kd#2026xy", "set:newpswrepead=Kd#2026xy");
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("update bos_user 11 ") && l.contains("\"islocked\":\"0\",\"errcount\":0")
                && l.contains("\"password\":\"ef6498850fc3959e0fb4872f34e96e1a48fe59eb0e15850bddbf90bd5b9b349a\"") && l.contains("\"psweffectivedate\":")),
                String.join("\n", lines));
        // Both cache removals are attempted even though the entries are absent.
        has(lines, "cache login_wrongtimes: remove 100_11_WEB (absent)");
        has(lines, "cache psw: remove changepswtimes_100_11 (absent)");
        // The session-end message starts with fixed text, and its end names the administrator who
        // reset the password.
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("sessions ended: users [11], message: 您的账号已于") && l.endsWith("被管理员张三重置密码，将自动退出登录。如需帮助，请联系管理员。")));
        has(lines, "[bos_user_setpassword] returns \"设置密码成功。\"");
        has(lines, "[bos_user_setpassword] closed");
        has(lines, "operation log: bos_user (app 83bfebc8000017ac) 设置密码: 设置密码成功。, user 10");
    }

    @Test
    void badInputIsRefusedWithItsTip() throws Exception {
        // Unknown user 99 gets the data tip. A missing or unconfirmed password, a mismatch and a
        // space each get their own field tip. A mismatch writes nothing to bos_user 11.
        has(setPassword("99"), "[bos_user_setpassword] tip: 用户数据异常，请联系管理员。");
        has(setPassword("11"), "[bos_user_setpassword] field tip newpsw: 请填写密码");
        has(setPassword("11", "set:newpsw=Abc12345"), "[bos_user_setpassword] field tip newpswrepead: 请确认密码。");
        has(setPassword("11", "set:newpsw=Abc12345", "set:newpswrepead=Abc12346"), "[bos_user_setpassword] field tip newpswrepead: 两次输入的新密码不相同。");
        has(setPassword("11", "set:newpsw=Ab 12345", "set:newpswrepead=Ab 12345"), "[bos_user_setpassword] field tip newpsw: 不能含有空格，中文，非法符号。");
        hasNo(setPassword("11", "set:newpsw=Abc12345", "set:newpswrepead=Abc12346"), "bos_user 11");
    }

    @Test
    void passwordMustKeepTheUsersStrategy() throws Exception {
        // Each password breaks one rule. Ab1x has 4 characters, below the 8 required. 12345678 has
        // no letters, and abcd1357 has no capital. Kd#777xyz repeats 7 three times, above the
        // limit of 2. Kd#1234yz holds the run 1234 of four characters, above the limit of 3.
        has(setPassword("11", "set:newpsw=Ab1x", "set:newpswrepead=Ab1x"), "[bos_user_setpassword] tip: 密码长度不能少于8位。");
        has(setPassword("11", "set:newpsw=12345678", "set:newpswrepead=12345678"), "[bos_user_setpassword] tip: 密码必须包含字母。");
        has(setPassword("11", "set:newpsw=abcd1357", "set:newpswrepead=abcd1357"), "[bos_user_setpassword] tip: 密码必须同时包含大写和小写字母。");
        has(setPassword("11", "set:newpsw=Kd#777xyz", "set:newpswrepead=Kd#777xyz"), "[bos_user_setpassword] tip: 密码中连续相同的字符不能超过2个。");
        has(setPassword("11", "set:newpsw=Kd#1234yz", "set:newpswrepead=Kd#1234yz"), "[bos_user_setpassword] tip: 密码中连续的字符（如abc、321）不能超过3个。");
    }
}
