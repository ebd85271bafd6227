/*
 * Checks the privacy signing record list, its history picker, the statement template list and
 * picker, and the app blacklist form. Each test uses examples/privacy.json and matches printed
 * lines that show rows, tips and opened forms. User 10 is used where a form opens, and user 11
 * where the template list is refused.
 */
package kd.bos.permission.formplugin.plugin;

import static kd.bos.standin.Runs.has;
import static kd.bos.standin.Runs.run;

import java.util.List;

import org.junit.jupiter.api.Test;

class PrivacySignRecordsTest {

    @Test
    void managerSeesHisUsersAndOpensOneRecord() throws Exception {
        // tbldetail is pressed three times: with no selection, with two rows, and with row 901
        // alone. The first two give the two tips below; the third opens privacystmtsignpage with
        // the statement body and shows btnisee.
        List<String> lines = run("form", "userprivacystmt.list", "--data", "examples/privacy.json", "--user", "10",
                "item:tbmain/tbldetail", "select:901,903", "item:tbmain/tbldetail", "select:901", "item:tbmain/tbldetail");
        // For user 10 the list holds only records 901 and 903.
        has(lines, "[userprivacystmt.list] rows: [901, 903]");
        has(lines, "[userprivacystmt.list] tip: 请选择要执行的数据。");
        has(lines, "[userprivacystmt.list] tip: 只能选择一行数据。");
        has(lines, "[privacystmtsignpage] htmlap content: <div><p>人员信息声明</p></div>");
        has(lines, "[privacystmtsignpage] shown: btnisee");
    }

    @Test
    void historyFiltersByUserFormOrgAndCountry() throws Exception {
        // The history picker is filtered to the selected record: 901 yields only row 901, and 903
        // only row 903.
        List<String> lines = run("form", "userprivacystmt.list", "--data", "examples/privacy.json", "--user", "10", "select:901", "item:tbmain/tblhistory");
        has(lines, "[userprivacystmthistory.f7] rows: [901]");
        lines = run("form", "userprivacystmt.list", "--data", "examples/privacy.json", "--user", "10", "select:903", "item:tbmain/tblhistory");
        has(lines, "[userprivacystmthistory.f7] rows: [903]");
    }

    @Test
    void templatesAreForAdministratorsAndTheirPickerOffersUsableOnes() throws Exception {
        // User 11 gets the administrator-only refusal and the list never opens. User 10 sees all
        // three templates, but the template picker offers only 801.
        has(run("form", "privacystatementtpl.list", "--data", "examples/privacy.json", "--user", "11"),
                "[privacystatementtpl.list] not opened: 仅管理员可使用此功能。");
        has(run("form", "privacystatementtpl.list", "--data", "examples/privacy.json", "--user", "10"), "[privacystatementtpl.list] rows: [801, 802, 803]");
        has(run("form", "privacystatementtpl.f7", "--data", "examples/privacy.json", "--user", "10"), "[privacystatementtpl.f7] rows: [801]");
    }

    @Test
    void blacklistPickersLeaveOutDisabledAppsAndShowTheAppName() throws Exception {
        // The app picker lists only app01. After it is chosen and confirmed, the app field shows
        // the app's name. The org picker then opens with isOrgBaseAdmin set to true.
        List<String> lines = run("form", "perm_alluserappblacklist", "--data", "examples/privacy.json", "--user", "10",
                "f7:app", "select:app01", "click:btnok", "f7:org");
        has(lines, "[bos_devportal_bizapp.f7] rows: [app01]");
        has(lines, "[perm_alluserappblacklist] app shows: 人力资源");
        has(lines, "[perm_alluserappblacklist] org base-admin org picker: true");
        has(lines, "[bos_org.f7] open {\"isOrgBaseAdmin\":true} (no view file: no plug-ins)");
    }
}
