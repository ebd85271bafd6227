/*
 * Reads and writes one user's appearance mode in the user parameter configuration entity, using
 * the row found by its userid field. Both public methods go through loadUserConfig.
 * modifyAppearanceMode creates the row on the first write and saves it, so a later
 * getAppearanceMode finds that row.
 */
package kd.bos.portal.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 个人设置：用户的外观模式，存于用户参数配置
 */
public class PersonalSettingService {

    private static final String BOS_USER_PARAMS_CONFIG = "bos_user_params_config";

    private static final String APPEARANCE_MODE = "appearancemode";

    /**
     * The user's appearance mode, or null when he has chosen none.
     */
    public String getAppearanceMode(long userId) {
        DynamicObject userConfig = loadUserConfig(userId);
        return userConfig == null ? null : userConfig.getString(APPEARANCE_MODE);
    }

    /**
     * Stores the user's appearance mode in his parameter configuration (made when he has none).
     */
    public void modifyAppearanceMode(long userId, String mode) {
        DynamicObject userConfig = loadUserConfig(userId);
        if (userConfig == null) {
            // A new row gets the user id so that the filter in loadUserConfig matches it on later
            // reads and writes.
            userConfig = new DynamicObject(EntityMetadataCache.getDataEntityType(BOS_USER_PARAMS_CONFIG));
            userConfig.set("userid", userId);
        }
        userConfig.set(APPEARANCE_MODE, mode);
        SaveServiceHelper.save(new DynamicObject[]{userConfig});
    }

    private DynamicObject loadUserConfig(long userId) {
        // Loads only the appearance mode property of the row whose userid matches. Both callers
        // treat a null result as meaning the user has no configuration yet.
        return BusinessDataServiceHelper.loadSingle(BOS_USER_PARAMS_CONFIG, APPEARANCE_MODE,
                new QFilter[]{new QFilter("userid", "=", userId)});
    }
}
