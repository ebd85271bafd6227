// Stand-in for the host platform's encrypter (hands on to Encrypters).
package kd.bos.encrypt;

public class Encrypter {
    public boolean isEncrypted(String value) {
        return Encrypters.isEncrypted(value);
    }

    public String encode(String value) {
        return Encrypters.encode(value);
    }

    public String decode(String value) {
        return Encrypters.decode(value);
    }
}
