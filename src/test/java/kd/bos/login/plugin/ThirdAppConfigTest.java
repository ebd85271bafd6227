package kd.bos.login.plugin;

import static kd.bos.login.plugin.ThirdAppAuthTest.open;
import static kd.bos.standin.Runs.has;
import static kd.bos.standin.Runs.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Drives the third-party app config forms through ThirdAppAuthTest.open as user 10. On
 * bos_dingding_config it checks that web and mobile links are built from the chosen forms and app
 * ids, that an encrypted secret is saved, that the plugin choice is stored and that the form moves
 * between view and edit. It checks that bos_feishu_config, bos_welink_config and bos_wxqy_config
 * each build their own link shape, and how plain and encrypted secrets are stored. It also checks
 * how bos_wxqy_config's trusted ip is filled in, or fails when the request times out.
 */
class ThirdAppConfigTest {
    /**
     * True when any output line starts with the given prefix and contains the given part, so only
     * a fragment of a record has to match.
     */
    private static boolean stored(List<String> lines, String start, String part) {
        return lines.stream().anyMatch(l -> l.startsWith(start) && l.contains(part));
    }

    @Test
    void configBuildsLinksSavesAndSwitchesToViewMode() throws Exception {
        // The steps pick form f01 for both links, fill in the app ids, build the links and set the
        // secret with encryption on. They then pick plugin 1, save, switch to edit, and open the
        // help and create pages.
        List<String> lines = open("bos_dingding_config", "10", "set:webform=f01", "set:mobileform=f01", "set:appkey=dkey", "set:corpid=dcorp",
                "set:agentid=1001", "click:createurl", "set:appsecret=dsecret", "set:appsecretencrypt=true", "set:pluginconfig=1", "op:save", "op:edit",
                "click:operationurl", "click:btncreateapp");
        // Choosing a plugin config shows the pluginname field.
        has(lines, "[bos_dingding_config] shown: pluginname");
        has(lines, "[bos_dingding_config] status VIEW");
        has(lines, "[bos_dingding_config] status EDIT");
        has(lines, "[bos_dingding_config] open url: http://localhost:8090/help/thirdapp/imtype-2?lang=zh-CN");
        has(lines, "[bos_dingding_config] open url: http://localhost:8090/thirdapp/imtype-2/create");
        // The web link carries form bos_user and the mobile link bos_user_mob. Both carry
        // accountId 100, corpid, apptype dd, appkey and agentid. The secret is stored wrapped in
        // ENC(...).
        assertTrue(stored(lines, "insert bos_dingding_config ", "\"weburl\":\"http://localhost:8080/ierp/index.html?formId=bos_user&accountId=100&corpid=dcorp"
                + "&apptype=dd&appkey=dkey&agentid=1001\",\"mobileurl\":\"http://localhost:8080/ierp/mobile.html?form=bos_user_mob&accountId=100&corpid=dcorp"
                + "&apptype=dd&appkey=dkey&agentid=1001\",\"appsecret\":\"ENC(NUoSPCFoeyhnBpH9TwUDSQ==)\""), String.join("\n", lines));
        // Saving also writes pluginconfig 1 into plugin record 1.
        has(lines, "update bos_thirdapp_plugin 1 {\"id\":1,\"imtype\":2,\"pluginconfig\":\"1\",\"pluginname\":\"kd.sample.LoginPlugin\"}");
    }

    @Test
    void eachAppBuildsItsOwnLinks() throws Exception {
        // bos_feishu_config url-encodes its index link as redirect_uri in an authen link that also
        // carries app_id. bos_welink_config adds appid directly to the mobile link.
        // bos_wxqy_config wraps the link in an authorize link with appid and agentid.
        assertTrue(stored(open("bos_feishu_config", "10", "--pk", "601", "set:webform=f02", "click:createurl"), "[bos_feishu_config] model ",
                "\"weburl\":\"http://localhost:8090/thirdapp/imtype-6/authen?redirect_uri=http%3A%2F%2Flocalhost%3A8080%2Fierp%2Findex.html%3FformId%3Dbos_org"
                + "%26accountId%3D100%26apptype%3Dfeishu%26flyBookAppId%3Dfsapp&app_id=fsapp\""));
        assertTrue(stored(open("bos_welink_config", "10", "--pk", "401", "set:mobileform=f02", "click:createurl"), "[bos_welink_config] model ",
                "\"mobileurl\":\"http://localhost:8080/ierp/mobile.html?form=bos_org&accountId=100&apptype=wl&appid=wlapp\""));
        assertTrue(stored(open("bos_wxqy_config", "10", "--pk", "201", "set:webform=f02", "click:createurl"), "[bos_wxqy_config] model ",
                "\"weburl\":\"http://localhost:8090/thirdapp/imtype-3/authorize?appid=wcorp&redirect_uri=http%3A%2F%2Flocalhost%3A8080%2Fierp%2Findex.html"
                + "%3FformId%3Dbos_org%26accountId%3D100%26apptype%3Dwxqyh%26corpid%3Dwcorp%26agentid%3D1000002&agentid=1000002\""));
    }

    @Test
    void plainSecretIsKeptPlainAndAnEncryptedOneDecoded() throws Exception {
        // An ENC(...) value typed into record 101 is saved there as the plain secret.
        List<String> lines = open("bos_dingding_config", "10", "--pk", "101", "set:appsecret=ENC(NUoSPCFoeyhnBpH9TwUDSQ==)", "op:save");
        assertTrue(stored(lines, "update bos_dingding_config 101 ", "\"appsecret\":\"dsecret\""), String.join("\n", lines));
        // Turning encryption on for a new bos_wxgzh_config first shows the impact message, then
        // stores the secret wrapped in ENC(...).
        lines = open("bos_wxgzh_config", "10", "set:secret=gsecret", "set:appsecretencrypt=true", "op:save");
        has(lines, "[bos_wxgzh_config] message: 切换可能产生以下影响：通过直接查询数据库获取应用秘钥的二开插件可能无法正常工作； 当前应用的免登功能可能短暂失效。"
                + " 建议在业务低峰期操作，如遇异常可随时切换恢复。");
        assertTrue(stored(lines, "insert bos_wxgzh_config ", "\"secret\":\"ENC(rsequ1DUB/2by4aYRydT3g==)\""));
    }

    @Test
    void weComTrustedIpComesFromItsAnswer() throws Exception {
        // Getting the ip shows the ip time panel and the copy icon, and fills trustedip and iptime
        // in the last model line.
        List<String> lines = open("bos_wxqy_config", "10", "--pk", "201", "click:getiplabel");
        has(lines, "[bos_wxqy_config] shown: iptimepanel, copyipicon");
        assertTrue(lines.get(lines.size() - 1).contains("\"trustedip\":\"192.0.2.10\",\"iptime\":"));
        // A second data file sets thirdapp.timeout to true. With it loaded, the ip request fails
        // with the 获取ip失败 tip.
        Path down = Files.createTempFile("down", ".json");
        Files.writeString(down, "{\"$properties\":{\"thirdapp.timeout\":\"true\"}}");
        has(run("form", "bos_wxqy_config", "--data", "examples/thirdapp.json", "--data", down.toString(), "--user", "10", "--pk", "201",
                "click:getiplabel"), "[bos_wxqy_config] tip: 获取ip失败。");
    }
}
