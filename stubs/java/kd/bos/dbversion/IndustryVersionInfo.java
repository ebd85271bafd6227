// Stand-in for the host platform's installed industry version: a t_bas_industry_version row and its captions.
package kd.bos.dbversion;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IndustryVersionInfo {
    private final String version;
    private final Date upgradeTime;
    private final List<VersionCaptionInfo> verCaption = new ArrayList<>();

    public IndustryVersionInfo(String version, Date upgradeTime) {
        this.version = version;
        this.upgradeTime = upgradeTime;
    }

    public String getVersion() {
        return version;
    }

    public Date getUpgradeTime() {
        return upgradeTime;
    }

    public List<VersionCaptionInfo> getVerCaption() {
        return verCaption;
    }
}
