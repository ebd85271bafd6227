// Stand-in for the host platform's encrypter factory.
package kd.bos.encrypt;

public class EncrypterFactory {
    private static final Encrypter ENCRYPTER = new Encrypter();

    private EncrypterFactory() {
    }

    public static Encrypter getEncrypter() {
        return ENCRYPTER;
    }
}
