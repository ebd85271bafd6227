/*
 * Runs the privacy demo form, whose button opens the signing form for the policies the user has
 * not signed, then reports how the signing form closed. The second test builds its data through
 * Host and Store instead of run.
 */
package kd.bos.portal.plugin;

import static kd.bos.standin.Runs.has;
import static kd.bos.standin.Runs.run;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.standin.Host;
import kd.bos.standin.Out;
import kd.bos.standin.Store;

class PrivacyFormDemoTest {

    @Test
    void signFormOpensForWhatIsUnsignedAndItsCloseShows() throws Exception {
        // User 10 still has policy 31 of type 3 unsigned, so only that one goes to the signing
        // form. Closing with success "true" gives the success message.
        List<String> lines = run("form", "bos_privacy_form_demo", "--data", "examples/privacy.json", "--user", "10",
                "click:testprivacyform", "close:{\"success\":\"true\"}");
        has(lines, "[bos_privacy_policy_sign] open Modal {\"privacyTypes\":[\"3\"],\"privacyIds\":[31]}");
        has(lines, "[bos_privacy_form_demo] success: Sign success");
        // User 11 closes with success "false" and gets the cancel tip.
        has(run("form", "bos_privacy_form_demo", "--data", "examples/privacy.json", "--user", "11",
                "click:testprivacyform", "close:{\"success\":\"false\"}"), "[bos_privacy_form_demo] tip: Sign cancel");
    }

    @Test
    void nothingToSignGivesTheTip() {
        // Host.reset clears what earlier runs left, because this test seeds its own data.
        Host.reset();
        // User 10 already has a record for policy 31 with opflag "1", and policy 32 has status
        // "0". With this data, nothing is left to sign.
        Store.seed("{\"bos_privacy_policy\":[{\"id\":31,\"type\":\"3\",\"status\":\"1\"},{\"id\":32,\"type\":\"4\",\"status\":\"0\"}],"
                + "\"bos_user_privacy_record\":[{\"id\":1,\"userid\":{\"id\":10},\"privacypolicyid\":{\"id\":31},\"opflag\":\"1\"}]}");
        Host.user(10);
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("bos_privacy_form_demo");
        Host.open(fsp, null);
        Host.step("click:testprivacyform");
        has(Out.lines(), "[bos_privacy_form_demo] tip: DON'T needToSign");
    }
}
