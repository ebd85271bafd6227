/*
 * Tests the portal scheme list form and the scheme import task against example data, SQL files and
 * packaged scheme directories. `list` opens the list as a given user and then replays steps such
 * as tree node clicks, row selections, toolbar items and operations in order, so the later
 * assertions depend on earlier steps. The task tests map temp-file names to example directories
 * and pass them in `urlArr`. They check the progress text, and then query the database directly to
 * check the rows that were loaded.
 */
package kd.bos.portal.pluginnew;

import static kd.bos.standin.Runs.has;
import static kd.bos.standin.Runs.hasNo;
import static kd.bos.standin.Runs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.standin.Sql;
import kd.bos.standin.Store;

class PortalSchemeListAndImportTest {
    /**
     * Prefix of every line the list form prints, used to tell them apart from lines printed by
     * forms it opens.
     */
    private static final String LIST = "[portal_scheme.list] ";
    private static final String TASK = "kd.bos.portal.pluginnew.PortalSchemeImportTask";

    /**
     * Always loads the same data and SQL files; steps run in the order given.
     */
    private static List<String> list(String user, String... steps) throws Exception {
        List<String> args = new ArrayList<>(List.of("form", "portal_scheme.list", "--data", "examples/scheme-list.json", "--sql",
                "examples/scheme-list.sql", "--user", user));
        args.addAll(List.of(steps));
        return run(args.toArray(new String[0]));
    }

    @Test
    void theTreeShowsCloudsOfUsedEnabledAppsAndANodeFiltersTheList() throws Exception {
        // Two node clicks in a row, a cloud and then an app, so the list is filtered three times:
        // once at open and once after each click.
        List<String> lines = list("10", "event:treeview/nodeClick=cloud_fi#cloud", "event:treeview/nodeClick=app_gl#app");
        has(lines, LIST + "    财务云 (cloud_fi#cloud)");
        has(lines, LIST + "      应付 (app_ap#app)");
        hasNo(lines, "人力云");
        has(lines, LIST + "treeview focus: 8609760E-EF83-4775-A9FF-CCDEC7C0B689");
        // The unfiltered list, then the rows under the finance cloud, then the one app within it.
        // Each set is a subset of the one before.
        has(lines, LIST + "rows: [1001, 1002, 1003, 1004, 1005, 1006, 1007]");
        has(lines, LIST + "rows: [1003, 1004, 1005]");
        has(lines, LIST + "rows: [1003, 1004]");
    }

    @Test
    void anAdminSeesHisAppsInTheTreeAndTheSchemeSwitchListsEveryApp() throws Exception {
        // User 11 gets only his own apps in the tree. Scheme 1005 is missing from his list.
        List<String> lines = list("11");
        has(lines, LIST + "      总账 (app_gl#app)");
        hasNo(lines, "应收");
        has(lines, LIST + "rows: [1001, 1002, 1003, 1004, 1006, 1007]");
        // User 12 gets no finance cloud node and only four rows.
        lines = list("12");
        hasNo(lines, "(cloud_fi#cloud)");
        has(lines, LIST + "rows: [1001, 1002, 1006, 1007]");
        // With `schemeSwitchF7` and without the SQL file, all nine example schemes are listed,
        // with no filtering by app or cloud.
        lines = run("form", "portal_scheme.list", "--data", "examples/scheme-list.json", "--user", "10", "--param", "schemeSwitchF7=true");
        has(lines, LIST + "rows: [1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009]");
    }

    @Test
    void enablingRefusesASecondGlobalOrPersonalSchemeAndChangesClearTheCaches() throws Exception {
        // Four enable attempts on single rows. 1002 and 1004 each hit the global-scheme rule, 1007
        // hits the one-personal-scheme-per-user rule, and only 1005 is enabled.
        List<String> lines = list("10", "select:1002", "item:toolbarap/tblenable", "select:1004", "item:toolbarap/tblenable",
                "select:1007", "item:toolbarap/tblenable", "select:1005", "item:toolbarap/tblenable");
        // Exactly two global refusals are expected, one for each of the first two attempts.
        assertEquals(2, lines.stream().filter((LIST + "tip: 只允许启用一个全局方案。")::equals).count());
        has(lines, LIST + "tip: 同一用户，只允许启用一个个性方案。");
        has(lines, LIST + "operation enable done");
        // A successful enable clears this table's cache.
        has(lines, "cache cleared: t_bas_usersmainpage");
        assertEquals(true, Store.byId("portal_scheme", 1005L).getBoolean("enable"));
        // A refused enable leaves the scheme disabled.
        assertEquals(false, Store.byId("portal_scheme", 1002L).getBoolean("enable"));
    }

    @Test
    void editabilityRefusesPersonalAndSystemSchemesAndSetsTheOthers() throws Exception {
        // 1006 is personal and 1001 is a system scheme, so both are refused with different tips.
        // The two-row selection is then accepted.
        List<String> lines = list("10", "select:1006", "op:disableedit", "select:1001", "op:enableedit", "select:1004,1005",
                "op:enableedit");
        has(lines, LIST + "tip: 个性化方案不支持此操作。");
        has(lines, LIST + "tip: 系统方案不支持此操作。");
        has(lines, LIST + "operation enableedit done");
        assertEquals(true, Store.byId("portal_scheme", 1005L).getBoolean("isedit"));
        // Changing editability clears the organisation main-page cache, not the user one.
        has(lines, "cache cleared: t_bas_orgmainpage");
    }

    @Test
    void importOpensItsFormUnlessSqlIsIgnoredAndExportTakesOneToAHundredRows() throws Exception {
        // The string "1,2,...,101": 101 ids, one over the export limit.
        String many = IntStream.rangeClosed(1, 101).mapToObj(String::valueOf).collect(Collectors.joining(","));
        // Import opens its form and is closed first. Export is then tried with no selection, with
        // 101 rows and with two rows, in that order.
        List<String> lines = list("10", "op:importscheme", "close", "op:exportscheme", "select:" + many, "op:exportscheme",
                "select:1001,1003", "op:exportscheme");
        has(lines, "[bos_installapp_scheme] open Modal (no view file: no plug-ins)");
        has(lines, LIST + "tip: 请选择要执行的数据。");
        has(lines, LIST + "tip: 单次最多导出100个方案，请减少方案数量后再操作。");
        // Only the two-row export opens the progress form, with the entity number and name as
        // parameters.
        has(lines, "[bos_portal_schexpprogress] open Modal {\"ServiceAppId\":null,\"entitynumber\":\"portal_scheme\",\"entityname\":\"首页方案\","
                + "\"achieveKey\":null,\"routeKey\":null} (no view file: no plug-ins)");
        // The second data file sets SQL to be ignored, and the import button is then hidden.
        lines = run("form", "portal_scheme.list", "--data", "examples/scheme-list.json", "--data", "examples/scheme-ignore-sql.json", "--user", "10");
        has(lines, LIST + "hidden: importscheme");
    }

    @Test
    void importRunsTheSchemeScriptsAndLoadsItsTablesAndCountsABadPackageAsFailed() throws Exception {
        // Both `urlArr` entries point to the same temp file, so the package is imported twice. The
        // second pass finds `home.zip` already imported.
        List<String> lines = run("task", TASK, "--temp-file", "tempfile/s.zip=examples/scheme-import", "--param",
                "urlArr=[{\"s.zip\":\"tempfile/s.zip\",\"again.zip\":\"tempfile/s.zip\"}]");
        // The scheme script is deployed with its four statements, and then the preset table data
        // is loaded.
        has(lines, "deploy bos-portal/home_scheme.sql version 1.0: 4 statements");
        has(lines, "preset data t_bas_cardconfig: 1 rows");
        // One success and three failures: the invalid `bad.zip` once in each pass, and the
        // repeated `home.zip` in the second pass.
        has(lines, "progress PortalSchemeImportTask data: {\"detail\":\"1个方案导入成功:\\nhome.zip\\n\\n3个方案导入失败:\\n"
                + "bad.zip文件不合法，不允许导入。\\nbad.zip文件不合法，不允许导入。\\nhome.zip已导入，无需重复导入。\\n\","
                + "\"message\":\"1个方案导入成功，3个方案导入失败。\"}");
        // Joins the layout, its name row and its card config to check one loaded row directly.
        // Only the first result row is read.
        try (Statement st = Sql.connection().createStatement();
             ResultSet rs = st.executeQuery("select l.FBIZAPPID, n.FNAME, c.FCARDTYPE from t_bas_mainpagelayout l join t_bas_mainpagelayout_l n"
                     + " on n.FID = l.FID join t_bas_cardconfig c on c.FLAYOUTID = l.FID")) {
            rs.next();
            assertEquals("app_gl 财务首页 bos_card_custom", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
        }
    }

    @Test
    void aPackageWithCardItemsImportsThemWithTheirTitles() throws Exception {
        // A package whose cards carry items; the items' titles are loaded per locale.
        List<String> lines = run("task", TASK, "--temp-file", "tempfile/i.zip=examples/scheme-import-items", "--param",
                "urlArr=[{\"i.zip\":\"tempfile/i.zip\"}]");
        has(lines, "progress PortalSchemeImportTask data: {\"detail\":\"1个方案导入成功:\\nbillstats.zip\\n\\n\",\"message\":\"1个方案导入成功。\"}");
        // Reads the English title of the items of layout 2201.
        try (Statement st = Sql.connection().createStatement();
             ResultSet rs = st.executeQuery("select i.FNUMID, l.FNUMTITLE from t_bas_carditemconfig i join t_bas_carditemconfig_l l"
                     + " on l.FENTRYID = i.FENTRYID where i.FID = 2201 and l.FLOCALEID = 'en_US'")) {
            rs.next();
            assertEquals("1 Audited vouchers", rs.getString(1) + " " + rs.getString(2));
        }
    }

    @Test
    void anUploadThatIsNoSchemePackageFailsTheProgress(@TempDir Path dir) throws Exception {
        // A directory holding only a text file is not in the export format.
        Files.writeString(dir.resolve("readme.txt"), "no scheme");
        has(run("task", TASK, "--temp-file", "tempfile/r.zip=" + dir, "--param", "urlArr=[{\"r.zip\":\"tempfile/r.zip\"}]"),
                "progress PortalSchemeImportTask failed: 请按照导出文件格式导入。");
        // An empty directory is reported as an empty upload.
        has(run("task", TASK, "--temp-file", "tempfile/e.zip=" + Files.createDirectory(dir.resolve("empty")), "--param",
                "urlArr=[{\"e.zip\":\"tempfile/e.zip\"}]"), "progress PortalSchemeImportTask failed: 导入为空文件，请重新上传文件。");
        // With no `urlArr` at all, the task fails asking for an upload.
        has(run("task", TASK), "progress PortalSchemeImportTask failed: 请先上传首页方案文件。");
    }
}
