/*
 * Reads installed product versions from the t_bas_industry_version table on the metadata database
 * route. Only cosmic_bos rows and rows matching constellation_% are queried. getVersionCount
 * counts them as installed products. getVersionInfos returns the cosmic_bos version plus the
 * highest of the other versions, ranked by a dotted-number comparator.
 */
package kd.bos.portal.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.portal.service.bo.Version;

/**
 * MDC标准版本信息服务
 */
public class VersionService {
    private static Log logger = LogFactory.getLog(VersionService.class);
    public final static String COSMIC_BOS = "cosmic_bos";
    public final static String COSMIC_BIZ = "cosmic_biz";
    public final static String CCS_PREFIX = "constellation_";

    /**
     * 获取当前系统中安装了几个有效的MDC/CCS标准版版本信息
     *
     * @return int 大于0 即表示检测到MDC/CCS版本安装
     */
    public static int getVersionCount() {
        // Each cosmic_bos row adds one, while all constellation_ rows together add only one. For
        // example, cosmic_bos plus two constellation_ rows gives 2.
        String sql = "select fproductnumber from t_bas_industry_version where fproductnumber = 'cosmic_bos' or fproductnumber like 'constellation_%';";
        return (int) DB.query(DBRoute.meta, sql, resultSet -> {
            int i = 0;
            boolean isCcsFirstCount = true;
            while (resultSet.next()) {
                String fproductnumber = resultSet.getString("fproductnumber");
                if (fproductnumber.startsWith(CCS_PREFIX) && isCcsFirstCount) {
                    isCcsFirstCount = false;
                    i++;
                } else if (fproductnumber.equals(COSMIC_BOS)) {
                    i++;
                }
            }
            return i;
        });
    }

    /**
     * 获取当前系统中安装的版本信息列表
     *
     * @return List<Version> 有效版本列表
     */
    public static List<Version> getVersionInfos() {
        String sql = "select fid, fproductnumber, fversion, fupgradetime from t_bas_industry_version where fproductnumber = 'cosmic_bos' or fproductnumber like 'constellation_%';";
        List<Version> versions = new ArrayList<>();
        try {
            List<Version> allVersion = DB.query(DBRoute.meta, sql, resultSet -> {
                List<Version> result = new ArrayList<>(resultSet.getRow());
                while (resultSet.next()) {
                    String fversion = resultSet.getString("fversion");
                    // Rows without a version are left out, so only rows with a non-empty version
                    // take part in the ranking below.
                    if(StringUtils.isEmpty(fversion)) {
                        continue;
                    }
                    Version version = new Version();
                    version.setId(resultSet.getString("fid"));
                    version.setVersion(resultSet.getString("fversion"));
                    version.setProductNumber(resultSet.getString("fproductnumber"));
                    version.setUpgradeTime(resultSet.getDate("fupgradetime"));
                    result.add(version);
                }
                return result;
            });
            // Only the first cosmic_bos row found is taken, and it is always placed first in the
            // result.
            for (Version version : allVersion) {
                if (COSMIC_BOS.equals(version.getProductNumber())) {
                    versions.add(version);
                    break;
                }
            }
            // That row is removed so the highest-version pick below runs over the remaining rows
            // only. The result therefore holds at most two entries.
            allVersion.removeAll(versions);
            allVersion.stream().max(versionComparator()).ifPresent(versions::add);
        } catch (Exception e) {
            // On any failure the error is only logged, and the list gathered so far, possibly
            // empty, is returned.
            logger.info("查询发布版本信息异常...", e);
        }
        return versions;
    }


    /**
     * 版本排序器
     * @return Comparator
     */
    private static Comparator<Version> versionComparator() {
        // 1.3.2 大于 1.2.2 ，大于 1.2 ，1.2 与 1.2.0 相等
        Comparator<Version> comparator = (o1, o2) -> {
            // Compares the parts as integers up to the shorter length. The longer string then
            // counts as greater only if one of its extra parts is above zero. For example, 1.2.1
            // vs 1.2 matches 1 and 2, then finds the extra 1 and returns 1, while 1.2.0 vs 1.2
            // finds only zeros and returns 0.
            String ver1 = o1.getVersion();
            String ver2 = o2.getVersion();
            if (ver1.equals(ver2)) return 0;

            String[] verArr1 = ver1.split("\\.");
            String[] verArr2 = ver2.split("\\.");
            // maxflag records which string is longer: 1 for ver1, and 2 otherwise. With equal
            // lengths it is also 2, and the later loop has no extra parts to scan.
            int maxflag = 1;
            int minLen=0;
            if (verArr1.length > verArr2.length) {
                minLen = verArr2.length;
            }else{
                minLen = verArr1.length;
                maxflag = 2;
            }
            try {
                for (int i = 0; i < minLen; i++) {
                    //和版本号最前位比较
                    if ((Integer.parseInt(verArr1[i]) - Integer.parseInt(verArr2[i])) > 0) {
                        //如果大于0，则ver1>ver2 返回1
                        return 1;
                    } else if ((Integer.parseInt(verArr1[i]) - Integer.parseInt(verArr2[i])) < 0) {
                        //如果小于0，则ver1<ver2 返回-1
                        return -1;
                    }
                }
                //如果相同，按长度判断
                if(maxflag==1){
                    // 判断ver1是否为最大版本
                    for(int j=minLen;j<verArr1.length;j++){
                        if(Integer.parseInt(verArr1[j])>0){
                            return 1;
                        }
                    }
                }else{
                    //判断ver2是否为最大版本
                    for(int k=minLen;k<verArr2.length;k++){
                        if(Integer.parseInt(verArr2[k])>0){
                            return -1;
                        }
                    }
                }
            } catch (Exception e) {
                // A non-numeric part makes the pair compare as equal instead of failing the sort.
                logger.info("versionComparator error", e);
            }
            return 0;
        };
        return comparator;
    }
}
