/*
 * Drives the web signing page and the mobile tips and page forms as user 11 on
 * examples/privacy.json. Statements are chosen either by privacyOrgIdMap, which maps statement ids
 * to org ids, or by privacystmtId. The tests check the userprivacystmt rows written with their
 * isagree value, and that refusing or revoking a statement ends the session where expected. They
 * also cover PDF download and bodies that the forms refuse to show or sign.
 */
package kd.bos.permission.formplugin.plugin;

import static kd.bos.standin.Runs.has;
import static kd.bos.standin.Runs.hasNo;
import static kd.bos.standin.Runs.run;

import java.util.List;

import org.junit.jupiter.api.Test;

class PrivacyStatementSigningTest {
    /**
     * Maps two statements: 3 with org 7002, and 1 with org 0, which has no org name in the list.
     */
    private static final String TWO = "privacyOrgIdMap={\"3\":7002,\"1\":0}";

    /**
     * True when a line with the given record prefix holds that isagree value. In these tests "1"
     * follows signing, "0" follows refusal and "2" follows btnbkout.
     */
    private static boolean signed(List<String> lines, String recordStart, String isagree) {
        return lines.stream().anyMatch(l -> l.startsWith(recordStart) && l.contains("\"isagree\":\"" + isagree + "\""));
    }

    @Test
    void webPageSignsEachStatementThenCloses() throws Exception {
        // Three statements are listed. Clicking list items switches tabs, and each btnok signs the
        // current statement. Statements without a record get inserts 100000 and 100001, and the
        // existing record 903 is updated. After the third OK the console shows success and the
        // page closes.
        List<String> lines = run("form", "privacystmtsignpage", "--parent", "pc_main_console", "--data", "examples/privacy.json",
                "--user", "11", "--param", "privacyOrgIdMap={\"3\":7002,\"1\":0,\"6\":7001}", "event:listboxap/click=privacyId_3",
                "event:listboxap/click=privacyId_6", "event:listboxap/click=privacyId_3", "click:btnok", "click:btnok", "click:btnok");
        // Item labels pair each statement id with its org name. Org id 0 prints null.
        has(lines, "[privacystmtsignpage] listboxap items: privacyId_1 null, privacyId_3 华南公司, privacyId_6 华东公司");
        has(lines, "[privacystmtsignpage] tabap shows privacyId_3_page2");
        has(lines, "[pc_main_console] success: 签署成功。");
        has(lines, "[privacystmtsignpage] closed");
        org.junit.jupiter.api.Assertions.assertTrue(signed(lines, "insert userprivacystmt 100000", "1") && signed(lines, "update userprivacystmt 903", "1")
                && signed(lines, "insert userprivacystmt 100001", "1"), String.join("\n", lines));
    }

    @Test
    void refusingSignsZeroAndLogsOut() throws Exception {
        // Cancelling statement 1 and confirming Yes ends user 11's sessions, redirects to the
        // login page and stores isagree "0" on record 903. Answering No writes no userprivacystmt
        // line at all.
        List<String> lines = run("form", "privacystmtsignpage", "--data", "examples/privacy.json", "--user", "11",
                "--param", "privacystmtId=1", "click:btncancel", "confirm:Yes");
        has(lines, "[privacystmtsignpage] confirm (YesNo): 确认不同意并退出账号？");
        has(lines, "sessions ended: users [11]");
        has(lines, "[privacystmtsignpage] open url: http://localhost:8080/ierp/login.html");
        org.junit.jupiter.api.Assertions.assertTrue(signed(lines, "update userprivacystmt 903", "0"));
        hasNo(run("form", "privacystmtsignpage", "--data", "examples/privacy.json", "--user", "11",
                "--param", "privacystmtId=1", "click:btncancel", "confirm:No"), "userprivacystmt");
    }

    @Test
    void revokingTheMainStatementLogsOutAndABusinessOneDoesNot() throws Exception {
        // viewprivacy together with isagree=1 shows btnbkout. Revoking statement 1 ends the
        // session. Revoking statement 2 asks with its own name and does not end the session;
        // records 903 and 901 both get isagree "2".
        List<String> lines = run("form", "privacystmtsignpage", "--data", "examples/privacy.json", "--user", "11", "--param", "privacystmtId=1",
                "--param", "viewprivacy=true", "--param", "isagree=1", "click:btnbkout", "confirm:Yes");
        has(lines, "[privacystmtsignpage] shown: btnbkout");
        has(lines, "sessions ended: users [11]");
        org.junit.jupiter.api.Assertions.assertTrue(signed(lines, "update userprivacystmt 903", "2"));

        lines = run("form", "privacystmtsignpage", "--data", "examples/privacy.json", "--user", "11", "--param", "privacystmtId=2",
                "--param", "viewprivacy=true", "--param", "isagree=1", "click:btnbkout", "confirm:Yes");
        has(lines, "[privacystmtsignpage] confirm (YesNo): 确认要撤销“隐私政策”吗？");
        hasNo(lines, "sessions ended");
        org.junit.jupiter.api.Assertions.assertTrue(signed(lines, "update userprivacystmt 901", "2"));
    }

    @Test
    void downloadPrintsEachStatement() throws Exception {
        // Only statement 3 of the two mapped ones is sent to the print template. The download
        // address reuses the task and attachment ids returned by the print step.
        List<String> lines = run("form", "privacystmtsignpage", "--data", "examples/privacy.json", "--user", "11", "--param", TWO,
                "click:buttonap_download");
        has(lines, "[privacystmtsignpage] buttonap_download metadata: {\"text\":{\"zh_CN\":\"批量下载PDF\"}}");
        has(lines, "print: template kdprint_privacystatement_prtpl, rows [3], pdf, zh_CN -> print2-1");
        has(lines, "[privacystmtsignpage] download: http://localhost:8080/ierp/api/print/download.do?taskId=print2&attachId=print2-1&downloadAttach=true");
    }

    @Test
    void attackingStatementCannotBeSigned() throws Exception {
        // Statement 4 is refused and btnok is disabled. bos_privacy_content refuses a content
        // parameter carrying an onerror handler. The mobile page refuses statement 4 in the same
        // way, and the text of its script never reaches the output.
        List<String> lines = run("form", "privacystmtsignpage", "--data", "examples/privacy.json", "--user", "11", "--param", "privacystmtId=4");
        has(lines, "[privacystmtsignpage] error: 非法攻击。");
        has(lines, "[privacystmtsignpage] disabled: btnok");
        has(run("form", "bos_privacy_content", "--param", "content=<img src=x onerror=alert(1)>"), "[bos_privacy_content] error: 非法攻击。");
        lines = run("form", "privacystmttips_mobile", "--data", "examples/privacy.json", "--user", "11", "--param", "privacyOrgIdMap={\"3\":7002,\"4\":0}",
                "click:btnnext", "click:btnok");
        has(lines, "[privacystmtpage_mobile] error: 非法攻击。");
        has(lines, "[privacystmtpage_mobile] disabled: btnok");
        hasNo(lines, "steal()");
    }

    @Test
    void mobilePagesThroughAndClosesWithItsTips() throws Exception {
        // The tips form counts the two mapped statements in its message, and btnnext opens the
        // page. The first OK advances the page to index 2, and the second closes both the page and
        // the tips.
        List<String> lines = run("form", "privacystmttips_mobile", "--data", "examples/privacy.json", "--user", "11", "--param", TWO,
                "click:btnnext", "click:btnok", "click:btnok");
        has(lines, "[privacystmttips_mobile] htmlap content: <div><span style=\"font-size: 14px;\">您需签署共 <span style=\"color: #276ff5;\">2</span> "
                + "份隐私声明，请仔细阅读并签署协议。点击‘取消’，意味着放弃使用本系统，您将无法访问任何功能与服务。</span></div>");
        has(lines, "[privacystmtpage_mobile] current_index text: 2");
        has(lines, "[privacystmtpage_mobile] closed");
        has(lines, "[privacystmttips_mobile] closed");
    }

    @Test
    void mobileRefusalSignsZeroAndLogsOut() throws Exception {
        // A mobile refusal stores isagree "0" on record 903 and redirects to login. Cancelling on
        // the tips form, even with no data, ends the user's sessions.
        List<String> lines = run("form", "privacystmttips_mobile", "--data", "examples/privacy.json", "--user", "11", "--param", TWO,
                "click:btnnext", "click:btncancel", "confirm:Yes");
        has(lines, "[privacystmtpage_mobile] open url: http://localhost:8080/ierp/login.html");
        org.junit.jupiter.api.Assertions.assertTrue(signed(lines, "update userprivacystmt 903", "0"));
        has(run("form", "privacystmttips_mobile", "--user", "11", "click:btncancel"), "sessions ended: users [11]");
    }
}
