/*
 * Drives the cloud-account binding form for user 2 through scripted runner steps and checks the
 * printed lines. It covers the captcha, format and countdown checks on phone and e-mail code
 * requests, and the daily limit and wrong-code refusals at binding. It also covers the disabled
 * bind button before the agreement is ticked, and the QR-code path taken with the offline data.
 * Each test calls bind, which fixes the form, data, SQL and user, appends the steps in order and
 * returns every printed line for has and hasNo to search.
 */
package kd.bos.portal.pluginnew;

import static kd.bos.standin.Runs.has;
import static kd.bos.standin.Runs.hasNo;
import static kd.bos.standin.Runs.run;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class BindingCloudAccountTest {
    /**
     * Prefix of the lines the binding form prints itself; the cloud platform's send lines carry no
     * prefix, so those are matched without it.
     */
    private static final String BIND = "[bos_account_binding] ";

    /** The binding form of user 2 (the captchas drawn first: ZDPP for the phone, GBLX for the e-mail; each one used or refused
     * is replaced, by 8YAE and then 8F8T). */
    static List<String> bind(String data, String... steps) throws Exception {
        // The fixed arguments come first and the steps after them, and the runner plays the steps
        // in the order given, so each list reads as one session.
        List<String> args = new ArrayList<>(Arrays.asList("form", "bos_account_binding", "--data", data, "--sql", "examples/cloud-account.sql", "--user", "2"));
        args.addAll(Arrays.asList(steps));
        return run(args.toArray(new String[0]));
    }

    @Test
    void aCodeIsSentOnceTheNumberAndCaptchaAreRightAndNotAgainDuringTheCountdown() throws Exception {
        // Three refusals in turn: an empty number, a ten-digit number, then a well-formed number
        // with a wrong captcha; none of them may reach the platform.
        List<String> lines = bind("examples/cloud-account.json", "click:sendphonecode_new", "set:phone_val=1380013800", "click:sendphonecode_new",
                "set:phone_val=13800138000", "set:verifycode=ABCD", "click:sendphonecode_new");
        has(lines, BIND + "tip: 请输入手机号。");
        has(lines, BIND + "tip: 请输入正确的手机号格式。");
        has(lines, BIND + "tip: 图形验证码错误，请重新输入。");
        hasNo(lines, "cloud platform sends");

        // The lower-case zdpp is accepted, so the captcha check ignores case. The later phone
        // requests must meet the wrong-captcha and 60-second tips and never send to the second
        // number. The e-mail tab has its own captcha, GBLX, so its first request fails only on the
        // address format.
        lines = bind("examples/cloud-account.json", "set:phone_val=13800138000", "set:verifycode=zdpp", "click:sendphonecode_new",
                "set:phone_val=13600136000", "click:sendphonecode_new", "set:phone_val=13800138000", "set:verifycode=8F8T", "click:sendphonecode_new",
                "tab:tabpageap_bind/tabpageap_email", "set:email_val=wang@", "set:verifycode_email=GBLX", "click:sendemailcode_new",
                "set:email_val=wang@example.com", "click:sendemailcode_new");
        has(lines, "cloud platform sends code 288097 to PHONE 86-13800138000");
        has(lines, BIND + "success: 发送成功。");
        // The countdown reported starts one below the 60 seconds named in the repeat-send tip.
        has(lines, BIND + "phonecountdownap_new counts down 59 s");
        has(lines, BIND + "tip: 图形验证码错误，请重新输入。");
        hasNo(lines, "to PHONE 86-13600136000");
        has(lines, BIND + "tip: 60秒内不能重复发送验证码。");
        has(lines, BIND + "tip: 请输入正确的邮箱格式。");
        has(lines, "cloud platform sends code 313600 to EMAIL wang@example.com");
    }

    @Test
    void theDailyLimitThreeFailuresAndTheRefusedLicenceStopTheBinding() throws Exception {
        // The first number hits the daily send limit, so nothing is sent. Ticking the agreement
        // enables the bind button, whose first click has no code and whose second has a wrong one.
        List<String> lines = bind("examples/cloud-account.json", "set:phone_val=13900139000", "set:verifycode=ZDPP", "click:sendphonecode_new",
                "set:checkboxfield_new=true", "click:btnbinding_new", "set:phone_val=13700137000", "set:verify_phonecode=123456", "click:btnbinding_new",
                "set:phone_val=13800138000", "set:verifycode=8YAE", "click:sendphonecode_new", "set:verify_phonecode=288097", "click:btnbinding_new");
        has(lines, BIND + "tip: 超过每日发送验证码次数限制。");
        has(lines, BIND + "tip: 请输入验证码。");
        has(lines, BIND + "tip: 验证码不正确，请重新发送验证码。");
        // Every binding attempt here is refused, so neither the success tab nor a user-relation
        // row may appear.
        hasNo(lines, "bindsuccesstab");
        hasNo(lines, "bos_cloud_user_relation");
    }

    @Test
    void theBindButtonTakesNoClickBeforeTheAgreementIsTicked() throws Exception {
        // With the agreement unticked the click is refused before any field check, so no tip of
        // any kind is printed.
        List<String> lines = bind("examples/cloud-account.json", "click:btnbinding_new");
        has(lines, BIND + "btnbinding_new is disabled: the click is refused");
        hasNo(lines, BIND + "tip:");
    }

    @Test
    void anUnreachablePlatformShowsTheQrCode() throws Exception {
        // The offline data file alone decides this path: no steps run, no captcha is drawn, and
        // the form switches to the scan tab with a QR link whose query is URL-encoded.
        List<String> lines = bind("examples/cloud-account-offline.json");
        has(lines, BIND + "tabap shows scancodetab");
        has(lines, BIND + "qrcodeap qr code: http://localhost:8090/cloud/bind/qrcode?data=%7B%22erpAccount%22%3A%22%E5%BC%A0%E4%B8%89%22%2C%22erpId%22%3A2"
                + "%2C%22code%22%3A%22UNKNOW%22%2C%22dc%22%3A%22100%22%2C%22username%22%3A%22%E5%BC%A0%E4%B8%89%22%2C%22appId%22%3A%22seed-1%22%7D");
        hasNo(lines, "captcha drawn");
    }
}
