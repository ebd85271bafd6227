package kd.bos.devportal.plugin;

import static kd.bos.standin.Runs.has;
import static kd.bos.standin.Runs.hasNo;
import static kd.bos.standin.Runs.run;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Checks that confirming an upload from bos_signature without a picture shows an error on
 * bos_signature_picture and leaves it open. Once a picture path is set, that path becomes the
 * handwrittensign value.
 */
class SignatureTest {

    @Test
    void uploadedPictureBecomesTheSignature() throws Exception {
        List<String> lines = run("form", "bos_signature", "item:tbmain/upload", "click:btnok");
        has(lines, "[bos_signature_picture] error: 请先上传图片");
        hasNo(lines, "closed");

        lines = run("form", "bos_signature", "item:tbmain/upload", "set:picture=/images/sign.png", "click:btnok");
        has(lines, "[bos_signature] model {\"handwrittensign\":\"/images/sign.png\"}");
    }
}
