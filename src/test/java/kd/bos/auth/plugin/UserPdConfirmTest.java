/*
 * Drives the bos_user_pdconfirm form as user 10 over the password examples. It checks that a right
 * password and captcha return true and close the form, that each wrong answer shows its own error
 * and draws the next captcha, and that countdown expiry, an image click and cancel behave as
 * described.
 */
package kd.bos.auth.plugin;

import static kd.bos.standin.Runs.has;
import static kd.bos.standin.Runs.hasNo;
import static kd.bos.standin.Runs.run;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The stand-in's captchas repeat each run: ZDPP, GBLX, 8YAE, ... */
class UserPdConfirmTest {
    /**
     * Prefixes the fixed form, data and user arguments to the given steps. The 6 is the count of
     * those fixed arguments.
     */
    private static List<String> confirm(String... steps) throws Exception {
        String[] args = new String[6 + steps.length];
        System.arraycopy(new String[] { "form", "bos_user_pdconfirm", "--data", "examples/passwords.json", "--user", "10" }, 0, args, 0, 6);
        System.arraycopy(steps, 0, args, 6, steps.length);
        return run(args);
    }

    @Test
    void rightPasswordAndCaptchaReturnToTheCaller() throws Exception {
        // The captcha is typed in lower case and still accepted against ZDPP.
        List<String> lines = confirm("set:password=Secret#2026", "set:captcha=zdpp", "click:btnok");
        has(lines, "[bos_user_pdconfirm] confirmtext text: 本次操作需要验证身份，请正确输入“密码”，点击确定完成操作。");
        has(lines, "[bos_user_pdconfirm] returns true");
        has(lines, "[bos_user_pdconfirm] closed");
    }

    @Test
    void wrongAnswersShowTheirErrorAndRedrawTheCaptcha() throws Exception {
        // A wrong captcha redraws, and the next one drawn is the second in the sequence.
        List<String> lines = confirm("set:password=Secret#2026", "set:captcha=AAAA", "click:btnok");
        has(lines, "[bos_user_pdconfirm] error: 图形验证码错误，请重新输入。");
        has(lines, "captcha drawn: GBLX");
        // A new run starts the captcha sequence again, so ZDPP is correct here and only the
        // password fails. No returns line may appear.
        lines = confirm("set:password=wrong", "set:captcha=ZDPP", "click:btnok");
        has(lines, "[bos_user_pdconfirm] error: 密码错误，请重新输入。");
        hasNo(lines, "returns");
    }

    @Test
    void countdownAndImageRedrawAndCancelCloses() throws Exception {
        // The countdown end and the image click each redraw once, giving the second and third
        // captchas. Cancel then closes the form.
        List<String> lines = confirm("event:img_countdownap/end", "click:imageap", "click:btncancel");
        has(lines, "captcha drawn: GBLX");
        has(lines, "captcha drawn: 8YAE");
        has(lines, "[bos_user_pdconfirm] closed");
    }
}
