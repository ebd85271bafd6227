// Stand-in for the host platform's app metadata.
package kd.bos.entity;

public class AppInfo {
    private final String cloudNum;

    public AppInfo(String cloudNum) {
        this.cloudNum = cloudNum;
    }

    public String getCloudNum() {
        return cloudNum;
    }
}
