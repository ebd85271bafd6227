// Stand-in for the host platform's cloud client credentials (the stand-in's own, used by no service).
package kd.bos.license;

public class NextCloud {
    public static final String CLIENT_ID = "standin-client";
    public static final String CLIENT_SECRET = "standin-secret";

    private NextCloud() {
    }
}
