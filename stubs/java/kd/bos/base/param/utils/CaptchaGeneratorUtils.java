// Stand-in for the host platform's picture captcha: four letters or digits drawn into a PNG, given as a data
// URL ("content") with its answer ("verifycode"). The letters come from a generator the runner seeds the same
// way each run, so a run's captchas repeat; the answer is printed, as the user reads it off the picture.
package kd.bos.base.param.utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import kd.bos.standin.Out;

public class CaptchaGeneratorUtils {
    private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static Random random = new Random(1);

    private CaptchaGeneratorUtils() {
    }

    /** Starts the letters over (the runner does before each run). */
    public static void reseed() {
        random = new Random(1);
    }

    public static Map<String, Object> generatorCaptcha() throws IOException {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        }
        BufferedImage image = new BufferedImage(100, 36, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 100, 36);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
        g.drawString(code.toString(), 12, 27);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        Out.print("captcha drawn: " + code);
        Map<String, Object> captcha = new HashMap<>(2);
        captcha.put("content", "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
        captcha.put("verifycode", code.toString());
        return captcha;
    }
}
