// Stand-in for the host platform's run mode: whether the tenant runs the galaxy product edition is a product
// check, so the stand-in always says no.
package kd.bos.servicehelper.runmode;

public class RunModeServiceHelper {
    private RunModeServiceHelper() {
    }

    public static boolean isGalaxyMode() {
        return false;
    }
}
