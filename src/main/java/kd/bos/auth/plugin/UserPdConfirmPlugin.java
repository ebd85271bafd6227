/*
 * Drives a password confirmation form by handing almost all work to a SecondConfirmPluginService,
 * built in initialize from the form's view, model and page cache. When data is created, the
 * service fills in the user, shows a prompt asking for the password and draws a captcha into the
 * image control "imageap". A countdown control draws a new captcha each time it ends. Clicks on
 * OK, cancel and the captcha image all go to the service's userPdConfirmClick, together with this
 * plugin.
 */
package kd.bos.auth.plugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 密码验证身份 插件
 *
 */
public class UserPdConfirmPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";
    private SecondConfirmPluginService confirmPluginService;

    @Override
    public void initialize() {
        // The field is read later by the countdown listener and the click handler, so it must be
        // set here before any of those events arrive.
        this.confirmPluginService = new SecondConfirmPluginService(this.getView(),this.getModel(),this.getPageCache());
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{BTN_OK, "btncancel", "imageap"});
        // Once the countdown ends, the captcha is redrawn without any user action.
        this.addImgCountDownListener(IMG_COUNTDOWN_AP);
    }

    private void addImgCountDownListener(String imgCountdownAp) {
        CountDown phoneNewCountDown = this.getControl(imgCountdownAp);
        phoneNewCountDown.addCountDownListener(new CountDownListener() {
            @Override
            public void onCountDownEnd(CountDownEvent evt) {
                confirmPluginService.generatorCaptcha("imageap");
            }
        });
    }

    private static final String IMG_COUNTDOWN_AP = "img_countdownap";

    @Override
    public void afterCreateNewData(EventObject e) {
        this.confirmPluginService.userPdSetUser(e);
        String text = ResManager.loadKDString("本次操作需要验证身份，请正确输入“密码”，点击确定完成操作。",
                "UserPdConfirmPlugin_4", "bos-portal-plugin", new Object[0]);
        this.confirmPluginService.setConfirmText(text);
        // Drawn after the prompt text is set, so a new form opens with a captcha already shown.
        this.confirmPluginService.generatorCaptcha("imageap");
    }

    @Override
    public void click(EventObject evt) {
        this.confirmPluginService.userPdConfirmClick(evt,this);
    }

}
