/*
 * Runs the trust whitelist editor, which splits a semicolon list into ipport rows and, on OK,
 * returns the non-blank rows joined with a semicolon after each one. It also runs the security
 * settings field that opens the editor and takes its result.
 */
package kd.bos.portal.plugin.param;

import static kd.bos.standin.Runs.has;
import static kd.bos.standin.Runs.run;

import java.util.List;

import org.junit.jupiter.api.Test;

class TrustWhitelistTest {

    @Test
    void editorOpensTheListAsRowsAndReturnsItJoined() throws Exception {
        // "a;b" fills rows 0 and 1, and "c" goes into row 2, so the editor returns "a;b;c;" and
        // then closes.
        List<String> lines = run("form", "bos_trust_whitelist", "--param", "whitelist=a;b", "set:ipport[2]=c", "click:btnok");
        has(lines, "[bos_trust_whitelist] returns \"a;b;c;\"");
        has(lines, "[bos_trust_whitelist] closed");
    }

    @Test
    void blankRowsAreLeftOut() throws Exception {
        // The empty entry between the two semicolons is dropped, so "a;;b" returns "a;b;".
        has(run("form", "bos_trust_whitelist", "--param", "whitelist=a;;b", "click:btnok"),
                "[bos_trust_whitelist] returns \"a;b;\"");
    }

    @Test
    void settingsFieldOpensTheEditorAndTakesWhatItReturns() throws Exception {
        // The editor opens as a modal with the field's current value. Adding row 2 and pressing OK
        // writes the joined list, ending in a semicolon, back to the field.
        List<String> lines = run("form", "bos_auth_security_param", "set:bos_svc_trust_whitelist=h1.example.com;h2.example.com",
                "click:bos_svc_trust_whitelist", "set:ipport[2]=h3.example.com", "click:btnok");
        has(lines, "[bos_trust_whitelist] open Modal {\"whitelist\":\"h1.example.com;h2.example.com\"}");
        has(lines, "[bos_auth_security_param] model {\"bos_svc_trust_whitelist\":\"h1.example.com;h2.example.com;h3.example.com;\"}");
    }

    @Test
    void editorClosedWithoutReturnLeavesTheField() throws Exception {
        // Closing without OK returns nothing, so the field keeps "h1.example.com" as it was.
        has(run("form", "bos_auth_security_param", "set:bos_svc_trust_whitelist=h1.example.com", "click:bos_svc_trust_whitelist", "close"),
                "[bos_auth_security_param] model {\"bos_svc_trust_whitelist\":\"h1.example.com\"}");
    }
}
