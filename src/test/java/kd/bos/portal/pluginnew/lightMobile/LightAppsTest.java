/*
 * Tests the mobile light-app forms: modifying, adding, listing, deleting and picking a page. Each
 * test opens a form on the same data file as user 2 or user 3 and replays clicks, field settings
 * and confirmations in order. Forms opened along the way print under their own prefixes. The
 * record writes are checked as printed update, insert and delete lines.
 */
package kd.bos.portal.pluginnew.lightMobile;

import static kd.bos.standin.Runs.has;
import static kd.bos.standin.Runs.hasNo;
import static kd.bos.standin.Runs.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class LightAppsTest {
    private static final String MODIFY = "[mobile_light_app_modify] ";
    private static final String PAGE = "[mobile_light_app_page] ";

    /** A light-app form of examples/light-apps.json, opened by user 2 (an administrator) or 3. */
    static List<String> form(String formId, String user, String... steps) throws Exception {
        // Steps follow the fixed options, so any options in them, such as `--param`, are passed on
        // unchanged.
        List<String> args = new ArrayList<>(Arrays.asList("form", formId, "--data", "examples/light-apps.json", "--user", user));
        args.addAll(Arrays.asList(steps));
        return run(args.toArray(new String[0]));
    }

    @Test
    void modifyingAnAppPicksItsIconAndPageAndSavesIt() throws Exception {
        // Picks icon 802, then walks the page picker from cloud to app to group to page, confirms,
        // and saves record 901.
        List<String> lines = form("mobile_light_app_modify", "2", "--param", "pk=901", "click:imageap", "click:802", "click:label_form",
                "click:cloud_fi", "click:app_er", "click:fp_er_1", "click:er_tripreimburse_m", "click:labelconfirm", "click:button_save");
        // Before any pick, the label shows the current page's name.
        has(lines, MODIFY + "label_form text: 报销首页");
        has(lines, "[mobile_light_app_icon] returns \"802\"");
        has(lines, MODIFY + "imageap image: /icons/mobile/kq.png");
        has(lines, PAGE + "returns {\"number\":\"er_tripreimburse_m\",\"name\":\"差旅报销（移动）\",\"id\":\"er_tripreimburse_m\"}");
        has(lines, MODIFY + "label_form text: 差旅报销（移动）");
        has(lines, MODIFY + "success: 保存成功。");
        // The update keeps the name and PC form, and takes the new icon URL and page number.
        has(lines, "update mobile_light_app 901 {\"id\":901,\"appname\":{\"zh_CN\":\"报销\"},\"iconurl\":\"/icons/mobile/kq.png\",\"formtype\":\"1\","
                + "\"formnum\":\"er_tripreimburse_m\",\"pcformnum\":\"er_pc_home\",\"enable\":true}");
    }

    @Test
    void aNewAppNeedsItsIconAndPageAndAUrlAppItsUrl() throws Exception {
        // The first save fails on the missing icon. Type "2" makes the URL required. The second
        // save fails on the missing page. The third save, with the URL set, inserts.
        List<String> lines = form("mobile_light_app_manage", "2", "click:label_add_app", "click:button_save", "set:appname=差旅", "click:vectorap",
                "click:801", "set:formtype=2", "click:button_save", "set:url=/trip/index.html", "click:button_save");
        has(lines, MODIFY + "tip: 请按要求选择“应用图标”。");
        has(lines, MODIFY + "url must input: true");
        has(lines, MODIFY + "tip: 请按要求选择“移动端页面”。");
        // For a URL app, the URL is stored as `formnum` and the PC form is empty. The new id is
        // 100000.
        has(lines, "insert mobile_light_app 100000 {\"appname\":{\"zh_CN\":\"差旅\"},\"iconurl\":\"/icons/mobile/bx.png\",\"formtype\":\"2\","
                + "\"formnum\":\"/trip/index.html\",\"pcformnum\":\"\",\"enable\":true,\"id\":100000}");
        // The new app's panel is inserted first in the content area, keyed with its id.
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[mobile_light_app_manage] flexcontent controls inserted at 0: [{\"id\":\"manageflexcontent2\"")
                && l.contains("\"key\":\"flexap100000\"")), String.join("\n", lines));
        has(lines, "[mobile_light_app_manage] hidden: manageflexcontent1");
    }

    @Test
    void theHomeGridListsTheEnabledAppsAndOpensThem() throws Exception {
        // App 901 opens its form and is closed. App 902 opens a URL. The last panel opens the
        // manage form.
        List<String> lines = form("mobile_light_app_home", "2", "click:901", "close", "click:labelap_902", "click:flexpanelap4");
        String grid = lines.stream().filter(l -> l.startsWith("[mobile_light_app_home] flexcontent controls inserted at 0: ")).findFirst().orElseThrow();
        // Enabled apps 901 and 902 are in the grid, and 903 is not.
        assertTrue(grid.contains("\"key\":\"901\"") && grid.contains("\"key\":\"902\"") && !grid.contains("903"), grid);
        has(lines, "[er_mobile_home] open Floating (no view file: no plug-ins)");
        has(lines, "[mobile_light_app_home] open url: http://localhost:8080/ierp/kq/index.html");
        has(lines, "[mobile_light_app_manage] open Floating");
        hasNo(lines, "hidden: flexpanelap4");

        // For user 3, the panel that opens the manage form is hidden.
        has(form("mobile_light_app_home", "3"), "[mobile_light_app_home] hidden: flexpanelap4");
    }

    @Test
    void theDetailDeletesItsAppOnlyAfterYes() throws Exception {
        // The first delete is answered No and changes nothing; only the second, answered Yes,
        // deletes.
        List<String> lines = form("mobile_light_app_manage", "2", "click:vectorap_901", "click:label_delete", "confirm:No", "click:label_delete", "confirm:Yes");
        has(lines, "[mobile_light_app_show] open Modal {\"formName\":\"报销\",\"pk\":901,\"flexKey\":\"flexap901\"}");
        // The confirmation names the app, taken from the `formName` parameter.
        has(lines, "[mobile_light_app_show] confirm (YesNo): 确定要删除《报销》吗？此操作不可撤销。");
        has(lines, "[mobile_light_app_manage] hidden: flexap901");
        has(lines, "delete mobile_light_app 901");
        // Only the app shown in the detail is deleted.
        hasNo(lines, "delete mobile_light_app 902");
    }

    @Test
    void thePagePickerListsWhatTheUserMayOpenAndGoesBack() throws Exception {
        // As user 3: choose a cloud, then an app, then go back.
        List<String> lines = form("mobile_light_app_page", "3", "click:cloud_fi", "click:app_er", "click:labelreturn");
        String clouds = lines.stream().filter(l -> l.startsWith(PAGE + "flexcloud controls inserted")).findFirst().orElseThrow();
        // Only clouds holding pages the user may open are listed.
        assertTrue(clouds.contains("\"key\":\"cloud_fi\"") && !clouds.contains("cloud_hr"), clouds);
        String apps = lines.stream().filter(l -> l.startsWith(PAGE + "flexapp controls inserted")).findFirst().orElseThrow();
        // Only app `app_er` is listed. `app_gl` and the similarly named `app_er_ext` are not.
        assertTrue(apps.contains("\"key\":\"app_er\"") && !apps.contains("app_gl") && !apps.contains("app_er_ext"), apps);
        has(lines, PAGE + "labelcloud text: 请选择分组");
        // Going back removes the app panel that was added.
        has(lines, PAGE + "flexapp controls deleted: flexaplabelapp0");
        // The "select an app" label text is set again after the "select a group" text, so the
        // return goes back one level.
        assertTrue(lines.lastIndexOf(PAGE + "labelcloud text: 请选择应用") > lines.indexOf(PAGE + "labelcloud text: 请选择分组"));
    }
}
