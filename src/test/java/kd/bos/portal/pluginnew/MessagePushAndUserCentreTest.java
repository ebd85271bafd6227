/*
 * Drives the message-push, message-delete, user-centre card and Yzj portal plugins through `run`,
 * then checks the lines they print. `api` sends a JSON body to a plugin's `doCustomService` as a
 * given user, always with the same message-push data file. The form tests replay clicks and row
 * selections in order and check the tips, client actions and return values they produce. Push
 * results are compared as whole JSON lines, so key order and message wording must match exactly.
 */
package kd.bos.portal.pluginnew;

import static kd.bos.standin.Runs.has;
import static kd.bos.standin.Runs.hasNo;
import static kd.bos.standin.Runs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Host;

class MessagePushAndUserCentreTest {
    private static final String PUSH = "kd.bos.portal.pluginnew.MessagePushPlugin";
    private static final String DELETE = "kd.bos.portal.pluginnew.MessagePushDeletePlugin";

    /**
     * The returned lines are the plugin's printed output, ending with a `result:` line that holds
     * the serialized response.
     */
    static List<String> api(String plugin, String user, String json) throws Exception {
        return run("api", plugin, "doCustomService", json, "--data", "examples/message-push.json", "--user", user);
    }

    @Test
    void anAdministratorsMessageGoesToTheOnlineSessionsAndIsCachedForItsDisplayTime() throws Exception {
        // Sent at once although its send time is an hour ahead, so it is cached until its end time, two hours from now.
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // The time is read once, so the send and end times and the expected cache lifetime all
        // refer to the same instant.
        LocalDateTime now = LocalDateTime.now();
        List<String> lines = api(PUSH, "2", "{\"title\":\"系统升级\",\"message\":\"今晚<b>22:00</b>升级\",\"sendTime\":\"" + now.plusHours(1).format(format) + "\","
                + "\"endTime\":\"" + now.plusHours(2).format(format) + "\",\"accountIds\":\"100\"}");
        // Each online web session of the target data centre gets the same push action: the form id
        // together with the title and the message with its HTML unchanged.
        has(lines, "push to Session s-2-web: {\"action\":\"showMessagePush\",\"data\":{\"formId\":\"bos_messagepushlayput\",\"title\":\"系统升级\",\"message\":\"今晚<b>22:00</b>升级\"}}");
        has(lines, "push to Session s-3-web: {\"action\":\"showMessagePush\",\"data\":{\"formId\":\"bos_messagepushlayput\",\"title\":\"系统升级\",\"message\":\"今晚<b>22:00</b>升级\"}}");
        // A session named like an older client gets no push, even though it belongs to the same
        // data centre.
        hasNo(lines, "s-3-old");
        has(lines, "result: {\"data\":\"消息推送成功。\",\"errorCode\":\"0\",\"message\":null,\"success\":true}");
        // If no cache line is found, `cached` is empty, the regex leaves it empty, and `parseInt`
        // throws, so a missing cache write fails the test.
        String cached = lines.stream().filter(l -> l.startsWith("cache MEASSGEPUSH: cosmic100_msgPush = \"今晚<b>22:00</b>升级\" for ")).findFirst().orElse("");
        int seconds = Integer.parseInt(cached.replaceAll(".* for (\\d+) s$", "$1"));
        // The end time is 7200 s after `now`, and the plugin computes the lifetime a little later.
        // The window 7101..7200 allows up to 100 s of delay, for example 7198 after two seconds.
        assertTrue(seconds > 7100 && seconds <= 7200, cached);
        // The creator's user id is cached under the same data-centre prefix with exactly the same
        // lifetime, which the delete plugin later compares.
        assertTrue(lines.contains("cache MEASSGEPUSH: cosmic100_msgCreator = \"2\" for " + seconds + " s"));
    }

    @Test
    void aPushIsRefusedToOthersWithoutFieldsWithUnsafeHtmlOrEndingBeforeItStarts() throws Exception {
        // User 3 is refused on permission alone, before any field is validated, so the missing
        // fields are not reported.
        has(api(PUSH, "3", "{\"title\":\"t\"}"), "result: {\"data\":null,\"errorCode\":\"500\",\"message\":\"当前用户没有操作权限。\",\"success\":false}");
        // An authorised user with only a title gets every missing-field message at once,
        // comma-joined in this order: content, data centre, send time, end time.
        has(api(PUSH, "2", "{\"title\":\"t\"}"), "result: {\"data\":null,\"errorCode\":\"500\",\"message\":\"内容不能为空。,数据中心参数不能为空。,发送时间不能为空。,"
                + "消息失效时间不能为空。\",\"success\":false}");
        // Shared valid fields, ending in a comma so that each case can append its own message and
        // end time.
        String message = "\"sendTime\":\"2026-12-16 09:00:00\",\"accountIds\":\"100\",\"title\":\"t\",";
        List<String> lines = api(PUSH, "2", "{" + message + "\"message\":\"<iframe src=x></iframe>\",\"endTime\":\"2026-12-16 10:00:00\"}");
        // Unsafe HTML is a push failure with error code "1", not a validation error with "500",
        // and no session is pushed to.
        has(lines, "result: {\"data\":null,\"errorCode\":\"1\",\"message\":\"消息推送失败，内容包含安全敏感词。\",\"success\":false}");
        hasNo(lines, "push to");
        // An end time of 08:00 before a send time of 09:00 is refused before any push.
        lines = api(PUSH, "2", "{" + message + "\"message\":\"x\",\"endTime\":\"2026-12-16 08:00:00\"}");
        has(lines, "result: {\"data\":null,\"errorCode\":\"1\",\"message\":\"消息推送失败，失效时间早于发送时间。。\",\"success\":false}");
        hasNo(lines, "push to");
    }

    @Test
    void onlyTheCreatorDeletesAPushedMessage() throws Exception {
        // The ids are handled one by one, and a refused id does not stop the rest: 100 and 300
        // have their cache entry removed and 200 does not.
        List<String> lines = api(DELETE, "2", "{\"accountIds\":\"100,200,300\"}");
        has(lines, "cache MEASSGEPUSH: remove cosmic100_msgPush");
        hasNo(lines, "remove cosmic200_msgPush");
        has(lines, "cache MEASSGEPUSH: remove cosmic300_msgPush");
        // One failure text per failed id, in input order and joined with no separator. 200 has a
        // different creator, and 300 has no creator stored.
        has(lines, "result: {\"data\":null,\"errorCode\":\"1\",\"message\":\"数据中心id：200，消息推送删除失败：只有创建人才能删除消息。"
                + "数据中心id：300，消息推送删除失败：消息创建人为空。\",\"success\":false}");
        has(api(DELETE, "2", "{\"accountIds\":\"100\"}"), "result: {\"data\":\"消息推送删除成功\",\"errorCode\":\"0\",\"message\":null,\"success\":true}");
        // A body without `accountIds` fails with error code "1" and nothing is deleted.
        has(api(DELETE, "2", "{}"), "result: {\"data\":null,\"errorCode\":\"1\",\"message\":\"消息推送失败，数据中心参数不能为空。\",\"success\":false}");
    }

    @Test
    void userCentreCardsAreListedAndTheSelectedOnesReturned() throws Exception {
        // The first OK with no row selected gives the tip. Rows 0 and 2 are then selected and OK
        // returns those two cards.
        List<String> lines = run("form", "bos_card_usercenterconfig", "--user-centre", "examples/user-centre.json", "--user", "2",
                "click:btn_ok", "row:entryentity/0,2", "click:btn_ok");
        // While loading, the grid row at index 1 gets its photo URL set through a client method
        // call.
        has(lines, "[bos_card_usercenterconfig] client action InvokeControlMethod {\"key\":\"entryentity\",\"methodname\":\"setCustomProperties\","
                + "\"args\":[1,{\"photourl\":{\"src\":\"http://localhost:8080/ierp/private/wdkc_100_100.png\"}}]}");
        // No row at index 3 gets such a call.
        hasNo(lines, "args\":[3");
        has(lines, "[bos_card_usercenterconfig] tip: 请选择订阅号。");
        has(lines, "[bos_card_usercenterconfig] returns [{\"cardtitle\":\"[zh_CN=热门活动]\",\"pubname\":\"热门活动\",\"pucardtype\":\"index_activity\","
                + "\"cardType\":\"bos_card_usercenter\",\"pubid\":\"42\"},{\"cardtitle\":\"[zh_CN=社区助手]\",\"pubname\":\"社区助手\",\"pucardtype\":\"index_knowledge\","
                + "\"cardType\":\"bos_card_usercenter\",\"pubid\":\"44\"}]");

        // Without the user-centre data file, the back button returns only the add-card event
        // value.
        has(run("form", "bos_card_usercenterconfig", "--user", "2", "click:btn_pre"), "[bos_card_usercenterconfig] returns {\"event_rtn_addcard\":\"8\"}");
    }

    @Test
    void theYzjPortalShowsTheAppsAddressOrTheGivenOneAndLowersTheTabCountOnClose() throws Exception {
        // Given an app id that the data file knows, the iframe opens that app's address with
        // `appid` added as a query parameter.
        List<String> lines = run("form", "bos_portal_yzj", "--data", "examples/yzj.json", "--user", "2", "--param", "yzjAppId=10104");
        has(lines, "[bos_portal_yzj] iframeyzj src: http://localhost:8090/yzj/home/?appid=10104");
        has(lines, "[bos_portal_yzj] hidden: flexpanelap1");
        // Without the data file, a different panel is hidden than when the app is found.
        has(run("form", "bos_portal_yzj", "--user", "2", "--param", "yzjAppId=10104"), "[bos_portal_yzj] hidden: flexpanelap");

        // A `yzjurl` parameter is used as the iframe address as it stands. When the form is opened
        // under `home_page` and closed, the tab count in the root view's page cache is lowered.
        lines = run("form", "bos_portal_yzj", "--parent", "home_page", "--user", "2", "--param", "yzjurl=https://www.yunzhijia.com/home", "close");
        has(lines, "[bos_portal_yzj] iframeyzj src: https://www.yunzhijia.com/home");
        // After the close, the root view's page cache holds "-1" under this key.
        assertEquals("-1", Host.view("root1").getPageCache().get("homepage_tabap_count"));
    }
}
