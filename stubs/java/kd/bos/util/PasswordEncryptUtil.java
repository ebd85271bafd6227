// Stand-in for the host platform's password hashing: SHA-256 of the salt and the password, in hex.
package kd.bos.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class PasswordEncryptUtil {
    private PasswordEncryptUtil() {
    }

    public static String getEncryptePasswordWithSalt(String password, String salt) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
