/*
 * Covers two forms. bos_portal_about_new shows installed versions from examples/about.sql or a
 * compact layout without it. bos_tenant_webdevelop checks uploaded zip packages, and on save sends
 * staged files to the management centre, either as web client files or, with --mc, as direct file
 * uploads. The dev and upload helpers build the command-line steps those runs need.
 */
package kd.bos.portal.plugin;

import static kd.bos.standin.Runs.has;
import static kd.bos.standin.Runs.hasNo;
import static kd.bos.standin.Runs.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class AboutAndTenantWebDevelopTest {
    private static final String ABOUT = "[bos_portal_about_new] ";
    private static final String DEV = "[bos_tenant_webdevelop] ";
    /**
     * Each example directory is registered under this address with its name appended as id.
     */
    private static final String TEMP = "http://localhost:8080/ierp/tempfile/download.do?configKey=redis.serversConfig&id=";

    @Test
    void aboutShowsTheInstalledVersionsAndNoLicence() throws Exception {
        // With about.sql no size line is printed, the galaxy panels are hidden, and the model
        // holds the versions and dates. The licence fields stay empty strings.
        List<String> lines = run("form", "bos_portal_about_new", "--sql", "examples/about.sql", "--user", "2");
        hasNo(lines, "size:");
        has(lines, ABOUT + "hidden: galaxy_panel, galaxy_split_panel");
        has(lines, ABOUT + "model {\"aihr_version_num\":\"V6.0.3\",\"ccs_expdate\":\"\",\"ccs_lic_version_num\":\"\",\"ccs_unlimited\":\"\",\"ccs_version_num\":\"V6.0.3\","
                + "\"copyright\":\"示例企业 版权所有©1993-2026\",\"cs_expdate\":\"\",\"cs_lic_version_num\":\"\",\"cs_unlimited\":\"\",\"cs_version_num\":\"V5.0.1\","
                + "\"cs_version_date\":\"2026-11-20 00:00:00\",\"ccs_version_date\":\"2026-12-01 00:00:00\",\"aihr_version_date\":\"2026-12-01 00:00:00\"}");

        // Without the SQL file the form is sized to 346px high and the other pair of panels is
        // hidden.
        lines = run("form", "bos_portal_about_new", "--user", "2");
        has(lines, ABOUT + "size: height 346px");
        has(lines, ABOUT + "hidden: constellation_panel, split_panel");
    }

    /** The tenant web development form on examples/webdev.json, with the example directories uploaded as zips. */
    static List<String> dev(String data, String... more) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("form", "bos_tenant_webdevelop", "--data", data, "--user", "2"));
        // Registers the five example directories so that any of them can be uploaded by name.
        for (String dir : new String[] { "main", "login", "css", "badtype", "noentry" }) {
            args.addAll(Arrays.asList("--temp-file", TEMP + dir + "=examples/webdev/" + dir));
        }
        // Extra steps come after the temp-file arguments, so the files exist before any upload
        // event.
        args.addAll(Arrays.asList(more));
        return run(args.toArray(new String[0]));
    }

    static String upload(String panel, String dir) {
        // For example, upload("p", "css") gives an upload event on p for one file, with url TEMP
        // plus css, name css.zip and uid u-css.
        return "event:" + panel + "/upload=[{\"url\":\"" + TEMP + dir + "\",\"name\":\"" + dir + ".zip\",\"uid\":\"u-" + dir + "\"}]";
    }

    @Test
    void uploadsAreCheckedAndASaveSendsTheStagedFilesToTheManagementCentre() throws Exception {
        // In order: badtype holds run.sh, noentry has no index.js, main lacks the login entry file
        // and is refused in the login panel, and login is accepted. The global css file is then
        // removed, and the form is saved.
        List<String> lines = dev("examples/webdev.json", upload("mainjsfilepanel", "badtype"), upload("mainjsfilepanel", "noentry"),
                upload("loginjsfilepanel", "main"), upload("loginjsfilepanel", "login"), "event:globalcssfilepanel/remove={}", "op:save");
        // The css panel's file list loaded from the data is printed before the removal.
        has(lines, DEV + "globalcssfilepanel files: [{\"uid\":\"u0\",\"name\":\"theme.zip\",\"time\":\"1765000000000\","
                + "\"url\":\"http://localhost:8080/ierp/attachment/download.do?path=/standin/bos/bos_tenant_webdevelop/u0/theme.zip\"}]");
        has(lines, DEV + "mainjsfilepanel upload refused: 上传的压缩包存在非法文件类型（run.sh），请使用.html、.svg、.gif、.ico、.css、.tpl、.jpg、.js、.jpeg、.png格式文件。");
        has(lines, DEV + "mainjsfilepanel upload refused: 上传的压缩包根目录没有index.js或index_m.js入口文件，请处理。");
        has(lines, DEV + "loginjsfilepanel upload refused: 上传的压缩包根目录没有login_index.js或login_index_m.js入口文件，请处理。");
        has(lines, DEV + "loginjsfilepanel uploaded");
        // The removed css list is saved as null. The accepted login zip is sent as a web client
        // file under logincustomjs, and no login config data line is written.
        has(lines, "mc data standin/_tenant_globalcss_config_files_ = null");
        has(lines, "mc web client files _tenant_login_config_standin_loginpageattachfiles (isv kingdee, relative path false): "
                + "[logincustomjs/login.zip <- http://localhost:8100/fileserver/standin/bos/bos_tenant_webdevelop/u-login/login.zip]");
        hasNo(lines, "_tenant_login_config_files_ =");
        has(lines, DEV + "success: 保存成功。");

        // With examples/mc.json the main zip goes to the management centre as a 447-byte file, and
        // the web client route is not used.
        lines = dev("examples/webdev.json", "--mc", "examples/mc.json", upload("mainjsfilepanel", "main"), "op:save");
        has(lines, "management centre received file _tenant_login_config_standin_attachfiles globalfiles/main.zip (447 bytes)");
        hasNo(lines, "mc web client files");
    }

    @Test
    void aSaveWithoutTheDeveloperFails() throws Exception {
        // Without the developer flag in the data, the save fails with the empty-developer message,
        // and nothing is sent to the management centre.
        List<String> lines = dev("examples/webdev-without-isv.json", upload("globalcssfilepanel", "css"), "op:save");
        assertTrue(lines.stream().anyMatch(l -> l.startsWith(DEV + "message: 保存失败。 开发商标识为空，保存失败。")), String.join("\n", lines));
        hasNo(lines, "success");
        hasNo(lines, "mc data");
    }
}
