/*
 * Drives the privacystatement editor and list on examples/privacy.json as user 10. The tests cover
 * loading and saving the HTML body, refusing unsafe markup, how usescope toggles the form field,
 * importing a template, and the save checks on form, version, locale, org rows, duplicate
 * combinations and version order. Each run starts again from the example data, so one test's save
 * is not seen by another run.
 */
package kd.bos.permission.formplugin.plugin;

import static kd.bos.standin.Runs.has;
import static kd.bos.standin.Runs.hasNo;
import static kd.bos.standin.Runs.run;

import java.util.List;

import org.junit.jupiter.api.Test;

class PrivacyStatementEditTest {
    /**
     * Puts six fixed arguments before the steps. For example, edit("op:save") builds a
     * seven-element array ending in "op:save". No --pk is passed, so the editor starts on a new
     * statement.
     */
    private static List<String> edit(String... steps) throws Exception {
        String[] args = new String[6 + steps.length];
        System.arraycopy(new String[] { "form", "privacystatement", "--data", "examples/privacy.json", "--user", "10" }, 0, args, 0, 6);
        System.arraycopy(steps, 0, args, 6, steps.length);
        return run(args);
    }

    @Test
    void editorShowsTheBodyAndSaveCopiesItBack() throws Exception {
        // Statement 2 is opened, a new body is pushed through the editor's setText event, and
        // bar_save copies that text into content_tag.
        List<String> lines = run("form", "privacystatement", "--data", "examples/privacy.json", "--user", "10", "--pk", "2",
                "event:htmledit/setText=<p>新的人员信息声明</p>", "item:tbmain/bar_save");
        has(lines, "[privacystatement] htmledit text: <p>人员信息声明</p>");
        // For this statement org is hidden, but country is not.
        has(lines, "[privacystatement] hidden: org");
        hasNo(lines, "hidden: country");
        has(lines, "[privacystatement] operation save done");
        // The full update line must match, so the save may change no field other than content_tag.
        has(lines, "update privacystatement 2 {\"id\":2,\"number\":\"PS002\",\"version\":\"v1.0\",\"usescope\":\"0\","
                + "\"form\":{\"id\":\"bos_user\",\"number\":\"bos_user\"},\"locale\":{\"id\":1,\"number\":\"zh_CN\"},"
                + "\"content_tag\":\"<p>新的人员信息声明</p>\",\"org\":[{\"fbasedataid\":{\"id\":7001,\"name\":\"华东公司\"}}]}");
    }

    @Test
    void attackingHtmlIsNotCopied() throws Exception {
        // A body with an onclick attribute is refused on submit. The insert that follows carries
        // only form and id, with no content_tag.
        List<String> lines = edit("set:form=bos_user", "event:htmledit/setText=<p onclick=\"x()\">a</p>", "item:tbmain/bar_submit");
        has(lines, "[privacystatement] error: 非法攻击。");
        has(lines, "insert privacystatement 100000 {\"form\":{\"id\":\"bos_user\",\"number\":\"bos_user\",\"name\":\"人员\"},\"id\":100000}");
    }

    @Test
    void scopeAllHidesAndClearsTheForm() throws Exception {
        // Setting usescope to 1 hides form, drops its required flag and clears it to null.
        // Switching back to 0 makes form required again.
        List<String> lines = edit("set:form=bos_user", "set:usescope=1", "set:usescope=0");
        has(lines, "[privacystatement] hidden: form");
        has(lines, "[privacystatement] form must input: false");
        has(lines, "[privacystatement] model {\"form\":null,\"usescope\":\"0\"}");
        // The search starts at the echoed "> set:usescope=0" step, so the required-true line must
        // come from switching back, not from the first load.
        has(lines.subList(lines.indexOf("> set:usescope=0"), lines.size()), "[privacystatement] form must input: true");
    }

    @Test
    void templateImportFillsTheEditor() throws Exception {
        // importbytpl opens the template picker, which offers only 801. Choosing 801 and
        // confirming fills the editor with that template's body.
        List<String> lines = edit("op:importbytpl", "select:801", "click:btnok");
        has(lines, "[privacystatementtpl.f7] rows: [801]");
        has(lines, "[privacystatement] htmledit text: <h1>隐私政策模板</h1>");
    }

    @Test
    void saveCheckRefusesBadStatements() throws Exception {
        // Each run fails one rule in turn: a missing form when usescope is 0, a version not
        // starting with lowercase v, a missing locale, and a blank org row.
        has(edit("set:usescope=0", "op:save"), "[privacystatement] error: 业务对象不存在，请选择业务对象。");
        has(edit("set:usescope=1", "set:version=1.0", "op:save"), "[privacystatement] error: 版本格式要求：以小写字母v开头，例如“v1.0”、“v2.3”。");
        has(edit("set:usescope=1", "set:version=v3.0", "op:save"), "[privacystatement] error: 语种类型不存在，请选择语种。");
        has(edit("set:usescope=1", "set:version=v3.0", "set:locale=1", "set:fbasedataid[0]=", "op:save"), "[privacystatement] error: 隐私声明校验失败，请检查数据后重试。");
        // This run matches an existing combination at version v1.0. It gets both the duplicate
        // error and the version-order error, and nothing is inserted.
        List<String> lines = edit("set:usescope=0", "set:form=bos_user", "set:version=v1.0", "set:locale=1", "set:fbasedataid[0]=7001", "op:save");
        has(lines, "[privacystatement] error: “版本”、“作用范围”、“业务对象”、“语种”、“国家/地区”、“行政组织” 的组合值重复，请至少修改一项。");
        has(lines, "[privacystatement] error: 新版本号需要大于历史版本：v1.0。");
        hasNo(lines, "insert privacystatement");
    }

    @Test
    void newerVersionOfACombinationSaves() throws Exception {
        // v2.1 for org 7002 saves. The next run is separate, so v1.5 is compared with v2.0 from
        // the example data, not with the v2.1 just saved.
        List<String> lines = edit("set:usescope=1", "set:version=v2.1", "set:locale=1", "set:fbasedataid[0]=7002", "op:save");
        has(lines, "[privacystatement] operation save done");
        has(edit("set:usescope=1", "set:version=v1.5", "set:locale=1", "set:fbasedataid[0]=7002", "op:save"),
                "[privacystatement] error: 新版本号需要大于历史版本：v2.0。");
    }

    @Test
    void everyStatementOfOneSaveIsChecked() throws Exception {
        // Saving records 4 and 5 from the list reports each record's own error and writes no
        // update.
        List<String> lines = run("form", "privacystatement.list", "--data", "examples/privacy.json", "--user", "10", "select:4,5", "op:save");
        has(lines, "[privacystatement.list] error: 业务对象不存在，请选择业务对象。");
        has(lines, "[privacystatement.list] error: 新版本号需要大于历史版本：v1.0。");
        hasNo(lines, "update privacystatement");
    }

    @Test
    void listOpensTheSignSettings() throws Exception {
        // The privacy_setting operation opens the setting form as a modal. No --user is given.
        has(run("form", "privacystatement.list", "--data", "examples/privacy.json", "op:privacy_setting"), "[bos_privacy_sign_setting] open Modal");
    }
}
