package kd.bos.auth.plugin;

import java.io.IOException;
import java.util.EventObject;
import java.util.Map;

import kd.bos.base.param.utils.CaptchaGeneratorUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.login.utils.LoginUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.PasswordEncryptUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 二次确认身份
 * The current user confirms an operation with his password and a picture captcha. The captcha's
 * answer is kept in the page cache under "captcha" and the image key.
 */
public class SecondConfirmPluginService {

    private static final Log logger = LogFactory.getLog(SecondConfirmPluginService.class);
    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    private static final String CAPTCHA = "captcha";
    private static final String IMAGEAP = "imageap";

    private final IFormView view;
    private final IDataModel model;
    private final IPageCache pageCache;

    public SecondConfirmPluginService(IFormView view, IDataModel model, IPageCache pageCache) {
        this.view = view;
        this.model = model;
        this.pageCache = pageCache;
    }

    /**
     * 设置确认用户
     * The user who confirms is the current one.
     */
    public void userPdSetUser(EventObject e) {
        model.setValue("username", RequestContext.get().getUserName());
    }

    public void setConfirmText(String text) {
        Label label = view.getControl("confirmtext");
        label.setText(text);
    }

    /**
     * 生成图形验证码
     * Draws a new captcha into the image control and keeps its answer.
     */
    public void generatorCaptcha(String imageKey) {
        try {
            Map<String, Object> captcha = CaptchaGeneratorUtils.generatorCaptcha();
            Image image = view.getControl(imageKey);
            image.setUrl(captcha.get("content").toString());
            pageCache.put(CAPTCHA + imageKey, captcha.get("verifycode").toString());
        } catch (IOException e) {
            logger.info("generatorCaptcha error", e);
        }
    }

    /**
     * OK checks the captcha (any case) and then the password: both right returns true to the caller and
     * closes, a wrong one shows its error and draws a new captcha. Cancel closes; the image draws a new one.
     */
    public void userPdConfirmClick(EventObject evt, AbstractFormPlugin plugin) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btncancel".equals(key)) {
            view.close();
        } else if (IMAGEAP.equals(key)) {
            generatorCaptcha(IMAGEAP);
        } else if ("btnok".equals(key)) {
            String password = (String) model.getValue("password");
            String captcha = (String) model.getValue(CAPTCHA);
            if (StringUtils.isBlank(password) || StringUtils.isBlank(captcha)) {
                view.showTipNotification(ResManager.loadKDString("请输入密码和图形验证码。", "SecondConfirmPluginService_0", BOS_PORTAL_PLUGIN));
                return;
            }
            if (!captcha.equalsIgnoreCase(pageCache.get(CAPTCHA + IMAGEAP))) {
                view.showErrorNotification(ResManager.loadKDString("图形验证码错误，请重新输入。", "SecondConfirmPluginService_1", BOS_PORTAL_PLUGIN));
                generatorCaptcha(IMAGEAP);
                return;
            }
            if (!isUserPassword(password)) {
                view.showErrorNotification(ResManager.loadKDString("密码错误，请重新输入。", "SecondConfirmPluginService_2", BOS_PORTAL_PLUGIN));
                generatorCaptcha(IMAGEAP);
                return;
            }
            view.returnDataToParent(Boolean.TRUE);
            view.close();
        }
    }

    private boolean isUserPassword(String password) {
        String userId = String.valueOf(RequestContext.get().getCurrUserId());
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        return user != null && PasswordEncryptUtil.getEncryptePasswordWithSalt(password, LoginUtils.getCorrectUserIDSalt(userId))
                .equals(user.getString("password"));
    }
}
