/*
 * Fixed two-way mapping between external app ids and BOS app numbers. It offers a linear lookup in
 * each direction and a list of all app numbers in declaration order.
 */
package kd.bos.portal.plugin.yzj.enums;

import java.util.ArrayList;
import java.util.List;

public enum YzjAppEnum {

    WKLW("10104", "wklw"),
    PUIN("10243", "puin"),
    KNCT("10879", "knct"),
    SCHE("10619", "sche"),
    WKRT("101091429", "wkrt"),
    MTAS("101091433", "mtas"),
    FEED("10171", "feed"),
    DREP("101091498", "drep"),
    DOCM("101091020", "docm"),
    METM("101091022", "metm"),
    SUPM("101091021", "supm"),
    ZEROCODE("101092022", "zerocode"),
    DOCC("11000", "docc");

    private String yzjAppId;
    private String bosAppNum;

    YzjAppEnum(String yzjAppId, String bosAppNum) {
        this.yzjAppId = yzjAppId;
        this.bosAppNum = bosAppNum;
    }

    public String getYzjAppId() {
        return yzjAppId;
    }

    public String getBosAppNum() {
        return bosAppNum;
    }

    /**
     * Scans every constant and returns the id of the first match. It returns null when nothing
     * matches, including for a null argument, because equals is called on the stored value.
     */
    public static String getYzjAppIdByBosAppNum(String bosAppNum) {
        for (YzjAppEnum yzjAppEnum : YzjAppEnum.values()) {
            if (yzjAppEnum.bosAppNum.equals(bosAppNum)) {
                return yzjAppEnum.yzjAppId;
            }
        }
        return null;
    }

    public static String getBosAppNumByYzjAppId(String yzjAppId) {
        for (YzjAppEnum yzjAppEnum : YzjAppEnum.values()) {
            if (yzjAppEnum.yzjAppId.equals(yzjAppId)) {
                return yzjAppEnum.bosAppNum;
            }
        }
        return null;
    }

    /**
     * Builds a new list on each call, sized to the number of constants, so callers can change it
     * without affecting the enum.
     */
    public static List<String> getAllBosAppNum() {
        List<String> appNums = new ArrayList<>(YzjAppEnum.values().length);
        for (YzjAppEnum yzjAppEnum : YzjAppEnum.values()) {
            appNums.add(yzjAppEnum.bosAppNum);
        }
        return appNums;
    }
}
