/*
 * Lets an administrator set a new password for the user whose id arrives as the "userId" custom
 * parameter. A click on the set-password button runs setPassword, which checks that the user's row
 * exists in t_sec_user_u and then checks the two entered values: no whitespace, only single-byte
 * characters, confirmation present and equal, and the password strategy. On success it stores a
 * salted encrypted password, unlocks the account, clears cached passwords and wrong-attempt
 * counters, and locks the form so it cannot be submitted again. It then returns a message to the
 * parent view, ends the user's sessions, closes the form and writes a portal log entry. Each check
 * stops at the first rule broken and shows a field tip or a notification.
 */
package kd.bos.permission.formplugin.plugin;

import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.form.FieldTip;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.service.SessionComService;
import kd.bos.login.service.impl.SessionComServiceImpl;
import kd.bos.login.utils.LocalCacheUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.StrategeUtils;
import kd.bos.portal.util.PortalLogUtils;
import kd.bos.portal.util.PswStrategyCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.PasswordEncryptUtil;

public class UserPasswordSettingPlugin extends AbstractFormPlugin {
    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    private static final String BUTTON_PWS = "btn_psw";
    private static final String PROPERTY_USERID = "userId";
    /**
     * 姓名
     */
    private static final String FIELD_NAME = "name";
    private static final String BOS_USER = "bos_user";
    /**
     * 新密码
     */
    private static final String FIELD_NEWPWS = "newpsw";
    /**
     * 再次输入新密码
     */
    private static final String FIELD_NEWPWSREPEAD = "newpswrepead";
    private static final String BUTTON_CANCEL = "btncancel";
    private static final String BUTTON_CLOSE = "btn_close";


    @Override
    public void afterCreateNewData(EventObject evt) {
        // The opener must pass "userId"; the id is written into the name field unchanged.
        String userId = (String) getView().getFormShowParameter().getCustomParam(PROPERTY_USERID);
        this.getModel().setValue(FIELD_NAME, userId);
        // The close button stays hidden until a password is set; setPassword shows it again on
        // success.
        getView().setVisible(Boolean.FALSE, BUTTON_CLOSE);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Cancel and close are registered, but click only acts on btn_psw.
        addClickListeners(BUTTON_PWS, BUTTON_CANCEL, BUTTON_CLOSE);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button) source;
            String key = button.getKey();
            // The user id is read from the show parameter on every click, not from the model.
            String userId = (String) getView().getFormShowParameter().getCustomParam(PROPERTY_USERID);
            if (BUTTON_PWS.equals(key)) {
                setPassword(userId);
            }
        }
    }

    /**
     * userId must parse as a long, because the existence query binds Long.parseLong(userId).
     */
    private void setPassword(String userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, BOS_USER);
        // 确认用户在 t_sec_user_u 中存在
        StringBuilder sql = new StringBuilder().append("select fid from t_sec_user_u where fid = ? ");
        // The map is a mutable holder that the anonymous handler can write to; "flag" starts false
        // and turns true if the query returns any row.
        Map<String, Object> map = new HashMap<>(8);
        map.put("flag", Boolean.FALSE);
        DB.query(DBRoute.basedata, sql.toString(), new Object[]{Long.parseLong(userId)}, new ResultSetHandler<Map<String, Object>>() {
            @Override
            public Map<String, Object> handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    map.put("flag", Boolean.TRUE);
                }
                return map;
            }
        });
        // A missing row stops the method before any input is read or saved.
        if (!Boolean.parseBoolean((map.get("flag")).toString())) {
            getView().showTipNotification(
                    ResManager.loadKDString("用户数据异常，请联系管理员。", "UserPasswordSettingPlugin_1",
                            BOS_PORTAL_PLUGIN, new Object[0]));
            return;
        }
        Object newpsw = this.getModel().getValue(FIELD_NEWPWS);
        Object newpswrepead = this.getModel().getValue(FIELD_NEWPWSREPEAD);
        if (StringUtils.isNotBlank(newpsw)) {
            String pattern = "\\s{1,}";
            String strNewPsw = newpsw.toString();
            // Splitting on whitespace runs catches inner or leading blanks: "ab c" gives
            // ["ab","c"] and " abc" gives ["","abc"], both of length 2. A trailing blank, as in
            // "abc ", gives just ["abc"], so the trim comparison is needed to catch it.
            String[] split = strNewPsw.split(pattern);
            if (split.length > 1 || !strNewPsw.equals(strNewPsw.trim())) {
                this.showFieldTips(FIELD_NEWPWS, ResManager.loadKDString("不能含有空格，中文，非法符号。", "UserPasswordSettingPlugin_2",
                        BOS_PORTAL_PLUGIN, new Object[0]), false);
                // An empty tip marked as success clears any old error on the confirmation field
                // while the error is shown on the new-password field.
                this.showFieldTips(FIELD_NEWPWSREPEAD, "", true);
                return;
            }

            // Rejects any character above code 255, not only Chinese ones.
            if (isContainChineseChar(strNewPsw)) {
                this.showFieldTips(FIELD_NEWPWS, ResManager.loadKDString("不能含有空格，中文，非法符号。", "UserPasswordSettingPlugin_2",
                        BOS_PORTAL_PLUGIN, new Object[0]), false);
                this.showFieldTips(FIELD_NEWPWSREPEAD, "", true);
                return;
            }

            if (!StringUtils.isNotBlank(newpswrepead)) {
                this.showFieldTips(FIELD_NEWPWSREPEAD, ResManager.loadKDString("请确认密码。", "UserPasswordSettingPlugin_3",
                        BOS_PORTAL_PLUGIN, new Object[0]), false);
                this.showFieldTips(FIELD_NEWPWS, "", true);
                return;
            }
            // Both values are compared as strings; the earlier return means the blank check here
            // always passes.
            if (StringUtils.isNotBlank(newpswrepead) && !StringUtils.equals(strNewPsw, newpswrepead.toString())) {
                this.showFieldTips(FIELD_NEWPWSREPEAD, ResManager.loadKDString("两次输入的新密码不相同。", "UserPasswordSettingPlugin_4",
                        BOS_PORTAL_PLUGIN, new Object[0]), false);
                this.showFieldTips(FIELD_NEWPWS, "", true);
                return;
            }
            //校验后新密码是否合法
            Map<String, Object> verifyPwdResult = verifyPwdByStrategy(user, strNewPsw);
            // A null result counts as a pass; otherwise "success" is unboxed as a Boolean and
            // "msg" is shown when it is false.
            if (verifyPwdResult != null && !(Boolean) verifyPwdResult.get("success")) {
                this.getView().showTipNotification(verifyPwdResult.get("msg").toString());
                return;
            }
            // The salt is derived from the user id, so the same password gives a different stored
            // value for each user.
            String newPswStr = PasswordEncryptUtil.getEncryptePasswordWithSalt(strNewPsw, LoginUtils.getCorrectUserIDSalt(userId));
            user.set("password", newPswStr);
            user.set("psweffectivedate", new Date());
            // Clearing the lock flag and the error count lets a locked user sign in with the new
            // password.
            user.set("islocked", "0");
            user.set("errcount", 0);

            // The user is saved before any cache is cleared, so cleared entries are never rebuilt
            // from the old password.
            SaveServiceHelper.save(user.getDataEntityType(), new Object[]{user});

            // Cache keys are built from username, phone and email, so every login identifier loses
            // its cached password.
            removePasswordCache(user.getString("username"), user.getString("phone"), user.getString("email"),userId);

            // 清除密码修改次数
            PswStrategyCommonUtil.clearChangePswTimesCache(userId);

            // Disabling the inputs and leaving only the close button prevents a second submission
            // from this view.
            this.getView().setEnable(Boolean.FALSE, FIELD_NEWPWS, FIELD_NEWPWSREPEAD);
            this.getView().setVisible(Boolean.FALSE, BUTTON_CANCEL, BUTTON_PWS);
            this.getView().setVisible(Boolean.TRUE, BUTTON_CLOSE);
            this.getView().returnDataToParent(ResManager.loadKDString("设置密码成功。", "UserPasswordSettingPlugin_5",
                    BOS_PORTAL_PLUGIN, new Object[0]));
            // 管理员重置密码后，清除该用户的所有登录会话
            SessionComService service = new SessionComServiceImpl();
            // The timestamp fills %1$s and the current operator's name fills %2$s in the logout
            // message sent to the affected sessions.
            String date = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            service.removeSessionByUserId(Collections.singletonList(userId), String.format(ResManager.loadKDString("您的账号已于%1$s被管理员%2$s重置密码，将自动退出登录。如需帮助，请联系管理员。",
                    "UserPasswordSettingPlugin_8", "bos-portal-plugin", new Object[0]),
                    date,RequestContext.get().getUserName()),false);
            // Logging runs after close, inside the same call.
            this.getView().close();
            PortalLogUtils.addLog("bos_user", BizAppServiceHelp.getAppIdByFormNum("bos_user"), "setPassword", new MultiLangEnumBridge("设置密码", "UserPasswordSettingPlugin_6",
                    BOS_PORTAL_PLUGIN), new MultiLangEnumBridge("设置密码成功。", "UserPasswordSettingPlugin_5",
                    BOS_PORTAL_PLUGIN));
        } else {
            // Reached only when the new password is blank; the confirmation field's tip is
            // cleared.
            this.showFieldTips(FIELD_NEWPWS, ResManager.loadKDString("请填写密码", "UserPasswordSettingPlugin_7",
                    BOS_PORTAL_PLUGIN, new Object[0]), false);
            this.showFieldTips(FIELD_NEWPWSREPEAD, "", true);
        }

    }

    /**
     * 是否含有中文（单字节范围以外的字符）
     */
    private boolean isContainChineseChar(String value) {
        // Matches any character outside 0x00–0xFF; find returns on the first one, so "abc" gives
        // false and "ab中" gives true.
        String pattern = "[^\\x00-\\xff]{1,}";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(value);
        return m.find();
    }

    /**
     * 显示字段提示信息
     */
    private void showFieldTips(String fieldKey, String msg, boolean istrue) {
        // The message is wrapped in a LocaleString and shown in the current locale; an empty
        // message with success true clears the field's tip.
        FieldTip fieldTip = new FieldTip();
        fieldTip.setFieldKey(fieldKey);
        LocaleString ls = new LocaleString(msg);
        fieldTip.setTip(ls.getLocaleValue());
        fieldTip.setSuccess(istrue);
        this.getView().showFieldTip(fieldTip);
    }

    /**
     * 校验用户密码是否符合密码策略
     *
     * @param newpsw 新密码
     * @return 校验结果
     */
    private Map<String, Object> verifyPwdByStrategy(DynamicObject user, String newpsw) {
        // The strategy check uses the loaded user's "id" field, not the string from the form
        // parameter.
        long userId = user.getLong("id");
        return PswStrategyCommonUtil.verifyPwdByStrategy(userId, newpsw);
    }

    private void removePasswordCache(String fusername, String fphone, String femail, String userId) {
        // 清除密码错误次数
        Account currentCenter = AccountUtils.getAccountById(RequestContext.get().getAccountId());
        // Only the WEB client's wrong-password counter in the current account is cleared.
        StrategeUtils.clearPasswordWrongTimes(currentCenter, userId, LoginClientEnum.WEB.toString());

        // 清除登录密码缓存
        String loginPassword = "s_login_password";
        // Each key is the identifier followed by "s_login_password"; a null phone or email still
        // yields a key, because string concatenation turns null into "null".
        LocalCacheUtils.remove(fusername + loginPassword);
        LocalCacheUtils.remove(fphone + loginPassword);
        LocalCacheUtils.remove(femail + loginPassword);
    }
}
