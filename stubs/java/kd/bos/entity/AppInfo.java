// Stand-in for the host platform's app metadata: read from the app's "bos_devportal_bizapp" row (see
// AppMetadataCache).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.standin.Values;

public class AppInfo {
    private final DynamicObject row;

    public AppInfo(DynamicObject row) {
        this.row = row;
    }

    public String getId() {
        return row.getString("id");
    }

    public String getNumber() {
        return row.getString("number");
    }

    /** The app's business id: its "appid", else its number. */
    public String getAppId() {
        String appId = row.getString("appid");
        return appId == null ? getNumber() : appId;
    }

    public LocaleString getName() {
        Object name = row.get("name");
        return name instanceof LocaleString ? (LocaleString) name : new LocaleString(Values.toStr(name));
    }

    public String getCloudId() {
        return row.getString("bizcloud.id");
    }

    public String getCloudNum() {
        return row.getString("bizcloud.number");
    }

    /** The app's home form. */
    public String getHomeNum() {
        return row.getString("homenum");
    }

    public String getHomeURL() {
        return row.getString("homeurl");
    }

    /** "1": the home page is the home URL. */
    public String getMainFormType() {
        return row.getString("mainformtype");
    }

    /** "1" a new window, "2" a modal, else a tab. */
    public String getOpenType() {
        return row.getString("opentype");
    }

    public String getImage() {
        return row.getString("image");
    }

    public boolean isAllUserApp() {
        return row.getBoolean("alluserapp");
    }

    /** Whether the app is visible (unless its row says "visible": false). */
    public boolean isVisible() {
        return row.get("visible") == null || row.getBoolean("visible");
    }

    /** "2": deployed (unless the row says another "deploystatus"). */
    public Short getSeq() {
        return row.get("seq") == null ? null : (short) row.getInt("seq");
    }

    /** A runtime app: deployed (deploy status "2"; a row without one counts as deployed). */
    public boolean isRealRuntime() {
        return getDeployStatus() == null || "2".equals(getDeployStatus());
    }

    public String getDeployStatus() {
        return row.get("deploystatus") == null ? "2" : row.getString("deploystatus");
    }

    /** The user types that may use the app ("1,2"). */
    public String getUserType() {
        return row.getString("usertype");
    }
}
