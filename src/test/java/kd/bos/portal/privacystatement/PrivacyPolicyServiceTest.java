/*
 * Tests the privacy policy, privacy statement and country services through `run`, which calls a
 * named method with JSON arguments and prints its result and its record writes. The country lookup
 * is also called directly after `Store` is seeded with an extension list, to show the order
 * extension, then user, then zero. The signing-rule tests add data files one at a time, so each
 * result shows which rules are in force.
 */
package kd.bos.portal.privacystatement;

import static kd.bos.standin.Runs.has;
import static kd.bos.standin.Runs.hasNo;
import static kd.bos.standin.Runs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.portal.service.impl.PrivacyPolicyServiceImpl;
import kd.bos.portal.service.impl.PrivacyStatementBOSServiceImpl;
import kd.bos.portal.service.impl.PrivacyStatementServiceImpl;
import kd.bos.standin.Host;
import kd.bos.standin.LegalCentre;
import kd.bos.standin.Store;

class PrivacyPolicyServiceTest {
    private static final String POLICIES = PrivacyPolicyServiceImpl.class.getName();

    @Test
    void userRecordsComeNewestFirstAndPolicyIdsAreTheEnabledOnes() throws Exception {
        // User 10's records for the two given ids come back newest first, 62 before 61.
        List<String> lines = run("api", POLICIES, "getUserPrivacyPolicy", "[\"1\",\"2\"]", "--data", "examples/privacy-policy.json", "--user", "10");
        assertTrue(lines.get(0).startsWith("result: [{\"id\":62,") && lines.get(0).contains("},{\"id\":61,"), lines.get(0));
        // Only the enabled policies, 21 and 22, are returned, as plain ids.
        has(run("api", POLICIES, "getPrivacyPolicyList", "[]", "--data", "examples/privacy-policy.json"), "result: [21,22]");
    }

    @Test
    void savingAsAServiceMatchesLanguageAndCountry() throws Exception {
        // The new version has the same language and country as policy 21. Policy 21 is set to
        // status "0" and a new record is inserted.
        List<String> lines = run("api", POLICIES, "savePrivacyPolicy", "[[{\"version\":\"1.1\",\"language\":\"zh_CN\",\"country\":\"CN\","
                + "\"content\":\"<p>1.1</p>\",\"createtime\":\"2026-07-01 10:00:00\"}],\"1\"]", "--data", "examples/privacy-policy.json");
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("update bos_privacy_policy 21 ") && l.contains("\"status\":\"0\"")), String.join("\n", lines));
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("insert bos_privacy_policy 100000 ") && l.contains("\"version\":\"1.1\"")));
    }

    @Test
    void ownRecordIsWithdrawnAndReportedOthersAreNot() throws Exception {
        List<String> lines = run("api", POLICIES, "backOut", "\"61\"", "--data", "examples/privacy-policy.json", "--user", "10",
                "--legal-centre", "examples/legal-centre.json");
        // Withdrawing sets the record's `opflag` to "0".
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("update bos_user_privacy_record 61 ") && l.endsWith("\"opflag\":\"0\"}")));
        String sent = LegalCentre.received().get(0);
        // The legal centre receives the same flag with the user's id, language and name value.
        assertTrue(sent.contains("\"opFlag\":\"0\"") && sent.contains("\"userId\":\"10\"") && sent.contains("\"language\":\"zh_CN\"")
                && sent.contains("\"trueName\":\"1D841BC0EE98309CB7916670B7F0FDEF5F4C35150711A41405EF3633B56322CF\""), sent);
        // Record 63 belongs to another user. Nothing is written and nothing is sent.
        lines = run("api", POLICIES, "backOut", "\"63\"", "--data", "examples/privacy-policy.json", "--user", "10", "--legal-centre", "examples/legal-centre.json");
        hasNo(lines, "bos_user_privacy_record");
        assertTrue(LegalCentre.received().isEmpty());
    }

    /** An extension of the country source. */
    public static class Fixed implements ICountrySourcePlugin {
        /**
         * Returns 44, which differs from the seeded user's 86 and so shows that the extension
         * takes precedence.
         */
        @Override
        public Long getCountryId() {
            return 44L;
        }
    }

    /** An extension of the country source that fails. */
    public static class Broken implements ICountrySourcePlugin {
        @Override
        public Long getCountryId() {
            throw new IllegalStateException("no country");
        }
    }

    /**
     * Each call resets the host and seeds user 10 with country 86. A null extension gives an empty
     * extension list.
     */
    private static long countryWith(String extension) {
        Host.reset();
        Store.seed("{\"bos_user\":[{\"id\":10,\"country\":{\"id\":86}}],\"$extensions\":{\"BOS_SVC_PORTAL_PRIVACY_STATEMENT_COUNTRY\":"
                + (extension == null ? "[]" : "[\"" + extension + "\"]") + "}}");
        Host.user(10);
        return new PrivacyStatementBOSServiceImpl().getCountryId();
    }

    @Test
    void countryComesFromTheExtensionPointElseTheUserElseZero() throws Exception {
        has(run("api", PrivacyStatementBOSServiceImpl.class.getName(), "getCountryId", "[]", "--data", "examples/privacy-policy.json", "--user", "10"), "result: 86");
        // User 11 has no country, so the result is 0.
        has(run("api", PrivacyStatementBOSServiceImpl.class.getName(), "getCountryId", "[]", "--data", "examples/privacy-policy.json", "--user", "11"), "result: 0");
        assertEquals(44L, countryWith(Fixed.class.getName()));
        // A failing extension gives 0 rather than falling back to the user's 86.
        assertEquals(0L, countryWith(Broken.class.getName()));
    }

    @Test
    void formStatementOfAUserOrNone() throws Exception {
        has(run("api", PrivacyStatementService.class.getName(), "getUserPrivacyStmt", "[\"bos_user\",\"zh_CN\",11,0]", "--data", "examples/privacy.json"),
                "result: {\"formid\":\"bos_user\",\"pkid\":\"2\",\"content\":\"<p>人员信息声明</p>\"}");
        // No statement exists in English, so the result is an empty object.
        has(run("api", PrivacyStatementService.class.getName(), "getUserPrivacyStmt", "[\"bos_user\",\"en_US\",11,0]", "--data", "examples/privacy.json"),
                "result: {}");
    }

    @Test
    void signingRulesOfferTheStatementsOfTheUsersCountryOrgsOrBoth() throws Exception {
        String impl = PrivacyStatementServiceImpl.class.getName();
        // The first call uses only the default data, the second adds an org rule, and the third
        // adds both rules; each adds a file to the same base data.
        has(run("api", impl, "getPrivacyStatement", "[]", "--data", "examples/privacy.json", "--user", "12"),
                "result: {\"formId\":\"privacystmtsignpage\",\"privacyOrgIdMap\":{\"7\":0}}");
        // With the org rule, the org map holds a different org and statement than by default.
        has(run("api", impl, "getPrivacyStatement", "[]", "--data", "examples/privacy.json", "--data", "examples/privacy-org-rule.json", "--user", "12"),
                "result: {\"formId\":\"privacystmtsignpage\",\"privacyOrgIdMap\":{\"6\":7001}}");
        // With both rules in force, no statement is offered.
        has(run("api", impl, "getPrivacyStatement", "[]", "--data", "examples/privacy.json", "--data", "examples/privacy-both-rules.json", "--user", "12"),
                "result: {}");
    }
}
