/*
 * Runs the privacy-policy schedule task in the runner against example policy data and a
 * legal-centre answer file, then checks the insert and update lines it printed for
 * bos_privacy_policy. One test checks new rows, a revised row and a retired row. Another flips
 * privacy.enable to false in a temporary copy of the data and expects no line naming the table.
 * The last breaks one id in a copy of the legal-centre file and expects the task to finish with
 * only part of the changes.
 */
package kd.bos.portal.schedule;

import static kd.bos.standin.Runs.has;
import static kd.bos.standin.Runs.hasNo;
import static kd.bos.standin.Runs.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class PrivacyPolicySyncTest {
    private static final String TASK = PrivacyPolicySchedule.class.getName();

    /**
     * True when one printed line both starts with the operation, table and row id and contains the
     * JSON fragment; the fragment's fields must appear in that same order in the line.
     */
    private static boolean hasStart(List<String> lines, String start, String part) {
        return lines.stream().anyMatch(l -> l.startsWith(start) && l.contains(part));
    }

    @Test
    void syncInsertsRetiresAndRefreshes() throws Exception {
        List<String> lines = run("task", TASK, "--data", "examples/privacy-policy.json", "--legal-centre", "examples/legal-centre.json");
        // The two calls are checked separately, so the type-and-version fragment and the locale
        // fragment may match different lines that start with "insert bos_privacy_policy 100000 ".
        assertTrue(hasStart(lines, "insert bos_privacy_policy 100000 ", "\"type\":\"1\",\"version\":\"1.0\",\"content_tag\":\"<p>User agreement 1.0</p>\"")
                && hasStart(lines, "insert bos_privacy_policy 100000 ", "\"locale\":{\"id\":2,\"number\":\"en_US\""), String.join("\n", lines));
        assertTrue(hasStart(lines, "update bos_privacy_policy 21 ", "\"content_tag\":\"<p>用户协议 1.0（修订）</p>\",\"createdate\":\"2026-01-01 10:00:00\",\"modifydate\":\"2026-03-01 10:00:00\""));
        // Row 22's update carries status "0", which is the only check on that row.
        assertTrue(hasStart(lines, "update bos_privacy_policy 22 ", "\"status\":\"0\""));
        assertTrue(hasStart(lines, "insert bos_privacy_policy 100001 ", "\"type\":\"2\",\"version\":\"2.0\""));
    }

    @Test
    void switchOffDoesNothing() throws Exception {
        Path data = Files.createTempFile("policy", ".json");
        // The replacement needs the example file's exact spacing around the colon; if it matches
        // nothing, the copy keeps privacy.enable at true.
        Files.writeString(data, Files.readString(Path.of("examples/privacy-policy.json")).replace("\"privacy.enable\": \"true\"", "\"privacy.enable\": \"false\""));
        hasNo(run("task", TASK, "--data", data.toString(), "--legal-centre", "examples/legal-centre.json"), "bos_privacy_policy");
    }

    @Test
    void malformedAnswerForOneTypeLeavesTheOther() throws Exception {
        Path centre = Files.createTempFile("centre", ".json");
        // Only the legal-centre entry with id "2001" turns into the non-numeric "two"; the policy
        // data file is the original.
        Files.writeString(centre, Files.readString(Path.of("examples/legal-centre.json")).replace("\"id\": \"2001\"", "\"id\": \"two\""));
        List<String> lines = run("task", TASK, "--data", "examples/privacy-policy.json", "--legal-centre", centre.toString());
        // The task still prints its done line, so the bad entry does not stop the run.
        has(lines, "task " + TASK + " done");
        assertTrue(hasStart(lines, "update bos_privacy_policy 21 ", "1.0（修订）"));
        // Row 22 and the type 2 version 2.0 insert disappear while row 21's revision stays.
        hasNo(lines, "bos_privacy_policy 22");
        hasNo(lines, "\"type\":\"2\",\"version\":\"2.0\"");
    }
}
