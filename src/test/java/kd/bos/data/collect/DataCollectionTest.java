package kd.bos.data.collect;

import static kd.bos.standin.Runs.has;
import static kd.bos.standin.Runs.hasNo;
import static kd.bos.standin.Runs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.data.collect.handle.DATACService;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.standin.Host;
import kd.bos.standin.OutsideServer;
import kd.bos.standin.Out;
import kd.bos.standin.Sql;
import kd.bos.standin.Store;

/**
 * Exercises data collection end to end. The DATACService scan pushes unsent t_bas_datacollect rows
 * to a user session, grouped by project, and removes an expired row. When nothing is unsent, it
 * re-sends already grouped rows, one group per session in turn. A browser acknowledgement deletes
 * the acknowledged group, and a schedule posts collected data in batches of twenty. The last test
 * covers how app use is counted. Row counts are read directly from the table, and pushes are read
 * from the run's output lines.
 */
class DataCollectionTest {
    /**
     * Appends the given where clause verbatim, so an empty string counts all rows. An empty result
     * set gives 0.
     */
    private static int rows(String where) {
        return DB.query(DBRoute.base, "select count(*) from t_bas_datacollect " + where, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    /**
     * Collects the output lines that record a push to some session.
     */
    private static List<String> pushes() {
        return Out.lines().stream().filter(l -> l.startsWith("push to Session ")).toList();
    }

    @Test
    void startedServicePushesUnsentEventsByProjectAndDropsExpiredOnes() throws Exception {
        List<String> lines = run("start", DATACService.class.getName(), "--data", "examples/datacollect.json", "--sql", "examples/datacollect.sql");
        // Only pushes to session s-10-web that carry the sendKDBussinessData action are counted.
        List<String> pushes = lines.stream().filter(l -> l.startsWith("push to Session s-10-web: {\"action\":\"sendKDBussinessData\"")).toList();
        assertEquals(2, pushes.size(), String.join("\n", lines));
        // e1 and e2 share project cosmic and travel in one push, while e3 of project other gets
        // its own.
        assertTrue(pushes.get(0).contains("\"event_id\":\"e1\"") && pushes.get(0).contains("\"event_id\":\"e2\"") && pushes.get(0).contains("\"project\":\"cosmic\""));
        assertTrue(pushes.get(1).contains("\"event_id\":\"e3\"") && pushes.get(1).contains("\"project\":\"other\""));
        // Row 4 is gone, and the three sent rows now carry a nonzero group id.
        assertEquals(0, rows("where fid = 4"));
        assertEquals(3, rows("where fgroupid <> 0"));
    }

    @Test
    void sentGroupsGoAgainToEachSessionInTurnWhenNothingIsUnsentAndNoSessionMeansNothing() throws Exception {
        // Seeds the data and the sent-rows script by hand, then runs one scan in this thread
        // without starting the service.
        Host.reset();
        Store.seed(Files.readString(Path.of("examples/datacollect.json")));
        Sql.script("examples/datacollect-sent.sql");
        new DATACService.ScanDataCollectTask().run();
        assertEquals(3, pushes().size());
        // Session s-1i receives group 500(i+1): s-10 gets 5001, s-11 gets 5002 and s-12 gets 5003.
        for (int i = 0; i < 3; i++) {
            assertTrue(pushes().get(i).startsWith("push to Session s-1" + i + "-web: ") && pushes().get(i).contains("\"groupid\":500" + (i + 1)), pushes().get(i));
        }

        // After this reset no data is seeded, so there is no session. Nothing is pushed, and all 4
        // rows remain.
        Host.reset();
        Sql.script("examples/datacollect.sql");
        new DATACService.ScanDataCollectTask().run();
        assertTrue(pushes().isEmpty());
        assertEquals(4, rows(""));
    }

    @Test
    void browserAcknowledgementRemovesItsGroups() throws Exception {
        // The acknowledgement lists 5001 and a non-numeric x. Only group 5001 is deleted, and 5002
        // keeps its row.
        List<String> lines = run("http", "kd.bos.portal.action.PortalAction", "submitKDData", "{\"data\":[\"5001\",\"x\"]}",
                "--sql", "examples/datacollect-sent.sql", "--user", "10");
        has(lines, "HTTP 200: {\"success\":true}");
        assertEquals(0, rows("where fgroupid = 5001"));
        assertEquals(1, rows("where fgroupid = 5002"));
    }

    @Test
    void scheduleWrapsAndPostsCollectedDataInBatchesOfTwenty() throws Exception {
        // Builds 44 batch entries, n=0 to n=43, plus one data entry with n=44: 45 items in all.
        StringBuilder batch = new StringBuilder("{\"$collect\":{\"batch\":[");
        for (int i = 0; i < 44; i++) {
            batch.append(i == 0 ? "" : ",").append("{\"n\":").append(i).append('}');
        }
        Path data = Files.createTempFile("collect", ".json");
        Files.writeString(data, batch.append("],\"data\":{\"n\":44}}}").toString());
        run("task", "kd.bos.portal.schedule.DataCollectSchedule", "--data", data.toString(), "--data-platform");
        List<String> posts = OutsideServer.received();
        // 45 items in twenties make 3 posts of 20, 20 and 5. Each item is wrapped with tenant, dc
        // id, sync time and event name, and its content goes under cusData.
        assertEquals(3, posts.size());
        assertTrue(posts.get(0).startsWith("[{\"tenant_id\":\"standin\",\"dc_id\":\"100\",\"synDataTime\":") && posts.get(0).contains("\"event_name\":\"svc_statistics_template\",\"cusData\":{\"n\":0}}"));
        // The last post ends with n=44 and lacks n=39, which belongs to the second post (items 20
        // to 39).
        assertTrue(posts.get(2).endsWith("\"cusData\":{\"n\":44}}]") && !posts.get(2).contains("\"n\":39}"));
    }

    @Test
    void appUseIsCountedAndOtherTypesIgnored() throws Exception {
        String util = "kd.bos.portal.util.CollectAppAndMenuUtil";
        // The first use of app01 inserts a details row with sumtimes 1 and usefrequency 0.2. app02
        // already has row 71, so its use updates that row to sumtimes 5.
        List<String> lines = run("api", util, "run", "[]", "--args", "[{\"type\":\"app\",\"id\":\"app01\",\"name\":\"人力资源\"}]", "--data", "examples/datacollect.json");
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("insert bos_smc_appuseddetails ") && l.contains("\"sumtimes\":1,") && l.contains("\"usefrequency\":0.2")));
        lines = run("api", util, "run", "[]", "--args", "[{\"type\":\"app\",\"id\":\"app02\",\"name\":\"工作流\"}]", "--data", "examples/datacollect.json");
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("update bos_smc_appuseddetails 71 ") && l.contains("\"sumtimes\":5,")));
        // A menu entry writes nothing to bos_smc_appuseddetails.
        hasNo(run("api", util, "run", "[]", "--args", "[{\"type\":\"menu\",\"id\":\"m1\"}]", "--data", "examples/datacollect.json"), "bos_smc_appuseddetails");
        // addLog writes an operation log naming the object, the app and user 10. The fields left
        // unset print as null.
        has(run("api", "kd.bos.portal.util.PortalLogUtils", "addLog", "{\"bizObjID\":\"bos_user\",\"bizAppID\":\"app01\"}", "--user", "10"),
                "operation log: bos_user (app app01) null: null, user 10");
    }
}
