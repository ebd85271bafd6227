/*
 * Updates a user's last login time, last login IP and system language after a web login. Every
 * exception is swallowed, so callers such as the login consumer never see a failure.
 */
package kd.bos.smc.user.service.impl;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.inte.api.EnabledLang;
import kd.bos.login.mq.onlineUser.MqSessionInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.smc.user.service.IUserService;
import kd.bos.util.DisCardUtil;

import org.apache.commons.lang3.StringUtils;

public class UserServiceImpl implements IUserService {

    private static final String BOS_USER = "bos_user";

    @Override
    public void updateUserInfo(MqSessionInfo sessionInfo) {
        try {
            if (sessionInfo == null) {
                return;
            }
            // Only web sessions update the user record; mobile and other clients return here.
            if (!"web".equals(sessionInfo.getClient())) {
                return;
            }
            String userId = sessionInfo.getUserid();
            if (StringUtils.isBlank(userId)) {
                return;
            }
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, BOS_USER);
            if (!ObjectUtils.isEmpty(user)) {
                user.set("lastlogintime", sessionInfo.getLoginTime());
                String loginIp = sessionInfo.getLoginIp();
                if (StringUtils.isNotBlank(loginIp)) {
                    // Keeps the first entry of a comma-separated IP list, e.g. "a,b" gives "a".
                    user.set("lastloginip", loginIp.split(",")[0]);
                }
                OperateOption operateOption = OperateOption.create();
                // The save carries the variable updateModifyDate set to false along with the
                // changed fields.
                operateOption.setVariableValue("updateModifyDate", "false");
                SaveServiceHelper.save(new DynamicObject[]{user}, operateOption);
                // Runs after the user save, so a non-numeric id throws here and is swallowed,
                // leaving the login time and IP already saved.
                updateUserLang(Long.parseLong(userId), sessionInfo.getLanguage());
            }
        } catch (Exception e) {
            //异常不抛出
            DisCardUtil.discard();
        }
    }


    /**
     * Writes the language only when it differs from the stored system language; a blank language,
     * or no stored language for the user, leaves it unchanged.
     */
    private void updateUserLang(Long userId, String langNumber) {
        if (userId == null || StringUtils.isBlank(langNumber)) {
            return;
        }
        EnabledLang enabledLang = InteServiceHelper.getSysLang(userId);
        if (enabledLang == null) {
            return;
        }
        if (!langNumber.equals(enabledLang.getNumber())) {
            InteServiceHelper.saveSysLang(userId, langNumber);
        }
    }
}
