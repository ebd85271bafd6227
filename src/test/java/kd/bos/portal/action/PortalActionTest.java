/*
 * Calls PortalAction's getSystemParam over HTTP and checks the user's portal settings in the JSON
 * it returns. Also opens bos_portal_evaluation under two parent forms and checks the iframe
 * address, which is built from the parent form's app and cloud or from a configured base address.
 */
package kd.bos.portal.action;

import static kd.bos.standin.Runs.has;
import static kd.bos.standin.Runs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

class PortalActionTest {

    @Test
    void systemParametersCarryTheUsersPortalSettings() throws Exception {
        List<String> lines = run("http", PortalAction.class.getName(), "getSystemParam", "--data", "examples/datacollect.json", "--user", "10");
        // orElseThrow fails the test if no HTTP 200 line was printed. The status prefix is removed
        // before the body is parsed.
        String answer = lines.stream().filter(l -> l.startsWith("HTTP 200: ")).findFirst().orElseThrow();
        JSONObject params = JSON.parseObject(answer.substring("HTTP 200: ".length()));
        assertEquals("张三", params.getJSONObject("portalUserInfo").getString("name"));
        // The array is compared as serialized text, so key order inside the object matters.
        assertEquals("[{\"number\":\"save\",\"shortcutkey\":\"Ctrl+S\",\"operationtype\":\"save\"}]", params.getJSONArray("shortCutInfo").toJSONString());
        assertEquals(2, params.getIntValue("modeType"));
        assertEquals("16", params.getJSONObject("userDisplaySetting").getString("fontsize"));
        assertEquals(false, params.getBoolean("isOverSeaProduct"));
        // productType must be absent or null in the answer.
        assertEquals(null, params.get("productType"));
    }

    @Test
    void evaluationAddressFollowsTheAppsCloud() throws Exception {
        // Under bos_user the default evaluation address is used. The customize value is
        // URL-encoded, with %3D for = and %26 for &, and carries the version, cloud hr, app hr,
        // customer 10 and entity bos_user.
        has(run("form", "bos_portal_evaluation", "--parent", "bos_user", "--data", "examples/datacollect.json", "--sql", "examples/datacollect.sql", "--user", "10"),
                "[bos_portal_evaluation] evaluationiframe src: http://localhost:8090/evaluation/service?from=portal&customize=prodVersion%3DV2.3.0"
                + "%26cloudId%3Dhr%26appId%3Dhr%26customerId%3D10%26prodInstance%3Dnull%26entityId%3Dbos_user");
        // The extra data adds form wf_task in app02 and sets cosmic.evaluation.url.
        Path wf = Files.createTempFile("wf", ".json");
        Files.writeString(wf, "{\"bos_formmeta\":[{\"id\":\"f02\",\"number\":\"wf_task\",\"bizappid\":\"app02\"}],"
                + "\"$properties\":{\"cosmic.evaluation.url\":\"http://localhost:8090/evaluation/tenant?t=1\"}}");
        // The configured address is used as given, without from=portal. customize is appended with
        // &, and the version, cloud and app values are those of wf_task's app.
        has(run("form", "bos_portal_evaluation", "--parent", "wf_task", "--data", "examples/datacollect.json", "--data", wf.toString(),
                "--sql", "examples/datacollect.sql", "--user", "10"), "[bos_portal_evaluation] evaluationiframe src: http://localhost:8090/evaluation/tenant?t=1"
                + "&customize=prodVersion%3DV6.0.1%26cloudId%3Dwfs%26appId%3Dwf%26customerId%3D10%26prodInstance%3Dnull%26entityId%3Dwf_task");
    }
}
