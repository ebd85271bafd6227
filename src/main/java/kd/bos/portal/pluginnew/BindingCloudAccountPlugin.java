/*
 * Lets the signed-in user bind their account to a cloud-platform account, either by a phone or
 * email verification code or, when the platform cannot be reached, by scanning a QR code. When the
 * page is created it builds platform settings from stored JSON parameters and probes the network.
 * If the platform is reachable it draws two picture captchas; otherwise it switches to the
 * scan-code tab. The phone/email sub-tab sets an account-type radio value that every later step
 * branches on, and one login cache holds captcha answers, send cooldowns, daily send counts and
 * verify-failure counts across clicks. Binding first verifies the code to get a bind code, then
 * binds with that code and stores the returned uid for the current user.
 */
package kd.bos.portal.pluginnew;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.param.utils.CaptchaGeneratorUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.QRCode;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.cache.LoginCacheService;
import kd.bos.login.cloudplatform.model.CloudPlatformConfigInfo;
import kd.bos.login.cloudplatform.model.CloudPlatformResult;
import kd.bos.login.cloudplatform.utils.CloudPlatformUtils;
import kd.bos.login.user.DefaultParameterService;
import kd.bos.login.utils.sms.LoginMessageUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.util.PhoneValidator;
import kd.bos.portal.util.PortalLogUtils;
import kd.bos.portal.util.PortalPropertiesUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.DisCardUtil;
import kd.bos.util.JSONUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/*
 * @Description: 绑定云账号插件
 */
public class BindingCloudAccountPlugin extends AbstractFormPlugin implements TabSelectListener {

    /**
     * 用来获取多语言的key
     */
    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

    /**
     * 用户协议
     */
    private static final String USERAGREEMENT_NEW = "useragreement_new";
    /**
     * 隐私协议
     */
    private static final String PRIVACY_NEW = "privacy_new";
    /*
     * 点击绑定
     */
    private static final String BTNBINDING_NEW = "btnbinding_new";
    /**
     * 图形验证码
     */
    private static final String IMAGEAP="imageap";
    /**
     * Captcha image for the email tab; each image key is also part of its cache key, so the phone
     * and email captchas are checked independently of each other.
     */
    private static final String IMAGEAP_EMAIL="imageap_email";
    /*
     * 绑定成功后关闭页面
     */
    private static final String BTNIKNOW = "btniknow";
    /**
     * 帐号类型， 手机绑定
     */
    private static final String ACCOUNTTYPERADIO_PHONE="1";
    /**
     * 帐号类型， 邮箱绑定
     */
    private static final String ACCOUNTTYPERADIO_EMAIL="2";
    /**
     * Model field holding "1" (phone) or "2" (email); tabSelected writes it, and doSendMessage,
     * bindingCloudAccount and verifyCode read it to choose which address field and payload keys to
     * use.
     */
    private static final String ACCOUNTTYPERADIO="accounttyperadio";

    /**
     * One cache namespace shared by every method here: captcha answers, the per-address send
     * cooldown flag, the daily send counter, the verify-failure counter and the created app id.
     * Each entry lives only as long as the timeout given to its put call.
     */
    private LoginCacheService cache = new LoginCacheService("BindingCloudAccount");
    /**
     * 当日发送验证码次数
     */
    private static final String GETCODETIMES = "getcodetimes";
    /**
     * 验证次数key
     */
    private static final String VERIFY_TIMES = "verifyTimes";

    /**
     * 发送手机验证码
     */
    private static final String SENDPHONECODE = "sendphonecode_new";
    /**
     * 发送手机验证码后倒计时按钮
     */
    private static final String PHONECOUNTOWNAP = "phonecountdownap_new";
    /**
     * 发送手机倒计数后显示
     */
    private static final String PHONELABELAP = "phonelabelap_new";
    /**
     * 提示第二个字，根据国际化要求显示或者不显示
     */
    private static final String PHONESECONDLABEL = "phonesecondlabel_new";

    /**
     * 发送邮箱验证码
     */
    private static final String SENDEMAILCODE = "sendemailcode_new";
    /**
     * 发送邮箱验证码后倒计时按钮
     */
    private static final String EMAILCOUNTOWNAP = "emailcountdownap_new";
    /**
     * 发送邮箱倒计数后显示
     */
    private static final String EMAILLABELAP = "emaillabelap_new";
    /**
     * 提示第二个字，根据国际化要求显示或者不显示
     */
    private static final String EMAILSECONDLABEL = "emailsecondlabel_new";

    /**
     * 图形验证码缓存
     */
    private static final String CAPTCHA="captcha";


    /**
     * Written to only when captcha generation throws IOException.
     */
    private static final Log logger = LogFactory.getLog(BindingCloudAccountPlugin.class);

    /**
     * Routes every clickable key to click, attaches countdown-end handlers for both tabs, and
     * listens on the inner phone/email tab container so that switching tabs updates the account
     * type.
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);

        this.addClickListeners(new String[] { USERAGREEMENT_NEW, PRIVACY_NEW, SENDPHONECODE,SENDEMAILCODE,BTNBINDING_NEW,BTNIKNOW,IMAGEAP,IMAGEAP_EMAIL});

        // The label keys travel as varargs, so the end handler hides them together with the
        // countdown control.
        addCountDownListener(SENDPHONECODE,PHONECOUNTOWNAP,PHONELABELAP,PHONESECONDLABEL);
        addCountDownListener(SENDEMAILCODE,EMAILCOUNTOWNAP,EMAILLABELAP,EMAILSECONDLABEL);

        // This container only switches between phone and email; showTab drives a different
        // container, "tabap".
        Tab tab = this.getView().getControl("tabpageap_bind");
        tab.addTabSelectListener(this);
    }

    /**
     * description: 对倒计时按钮增加回调事件
     *
     * @param btnKey 按钮唯一标识
     * @param countdownap 倒计时按钮唯一标识
     * @return void
     */
    private void addCountDownListener(String btnKey, String countdownap,String... lableap){
        // The anonymous listener captures btnKey, countdownap and the label keys, so each
        // countdown restores its own send button; it reverses what startCountDown shows and hides.
        CountDown phoneNewCountDown = this.getControl(countdownap);
        phoneNewCountDown.addCountDownListener(new CountDownListener() {
            @Override
            public void onCountDownEnd(CountDownEvent evt) {
                // 把发送验证码按钮显示,让倒计时按钮隐藏
                BindingCloudAccountPlugin.this.getView().setVisible(Boolean.TRUE, new String[]{btnKey});
                BindingCloudAccountPlugin.this.getView().setVisible(Boolean.FALSE, new String[]{countdownap});

                for (String s : lableap) {
                    BindingCloudAccountPlugin.this.getView().setVisible(Boolean.FALSE, new String[]{s});
                }
            }
        });
    }

    /**
     * 页面初始化事件
     */
    @Override
    public void afterCreateNewData(final EventObject e) {

        // If either JSON parameter is blank the method returns before any captcha or QR code is
        // set up. Any exception, such as unparsable JSON, is logged and leaves the page in that
        // same state.
        try {
            String config = DefaultParameterService.getDefaultValueByKey("cloud_customer_service_config");
            if(StringUtils.isBlank(config)) {
                return;
            }
            Map<String, String> configData = JSONUtils.cast(config, HashMap.class);
            CloudPlatformConfigInfo cloudPlatformConfigInfo = new CloudPlatformConfigInfo();
            // Only serviceUrl is taken from this parameter here; the app id and secret in the same
            // JSON are read later by verifyCode and getCloudPlatformConfigInfo.
            cloudPlatformConfigInfo.setServiceUrl(configData.get("serviceUrl"));

            config = DefaultParameterService.getDefaultValueByKey("login_sms_app_config");
            if(StringUtils.isBlank(config)) {
                return;
            }
            configData = JSONUtils.cast(config, HashMap.class);

            // The seed id set here also becomes the appId entry of the QR body built by wrapData.
            cloudPlatformConfigInfo.setSeedId(configData.get("seed_app"));
            cloudPlatformConfigInfo.setSeedStr(configData.get("seed_app_str"));
            cloudPlatformConfigInfo.setUrl(DefaultParameterService.getDefaultValueByKey("cloud_platform_mcapi_url"));
            // True selects the captcha and code path; false selects the scan-code tab.
            boolean network = checkInternet(cloudPlatformConfigInfo);
            if(network) {
                //生成图形验证码
                generatorCaptcha(IMAGEAP);
                generatorCaptcha(IMAGEAP_EMAIL);
                // The bind button stays disabled until propertyChanged sees the agreement checkbox
                // ticked.
                getView().setEnable(false, new String[]{BTNBINDING_NEW});
            } else {
                //内网
                showTab("scancodetab");
                // The QR code URL is produced by the platform helper from the seed settings and
                // the user and product body from wrapData.
                QRCode code = this.getView().getControl("qrcodeap");
                Map<String, Object> body = wrapData(cloudPlatformConfigInfo);
                code.setUrl(CloudPlatformUtils.createQRcode(cloudPlatformConfigInfo, body));
            }
        }catch (Exception ex){
            logger.error("kd.bos.portal.pluginnew.BindingCloudAccountPlugin.afterCreateNewData#初始化失败。", ex);
        }
    }

    /**
     * 探测内外网
     * @param cloudPlatformConfigInfo
     * @return
     */
    private boolean checkInternet(CloudPlatformConfigInfo cloudPlatformConfigInfo) {
        // Returns true only when checkNetWork returns without throwing; any exception, whatever
        // its cause, counts as the platform being unreachable.
        try {
            CloudPlatformUtils.checkNetWork(cloudPlatformConfigInfo, "1398075987678");
            return true;
        } catch (Exception e) {
            DisCardUtil.discard();
        }
        return false;
    }

    /**
     * Dispatches by control key. Clicking a captcha image draws a fresh one, which also replaces
     * its cached answer. Keys not listed fall through and do nothing.
     */
    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch (key){
            case USERAGREEMENT_NEW:
                //用户协议
                this.getView().openUrl(PortalPropertiesUtils.get("privacy_url_7"));
                break;
            case PRIVACY_NEW:
                //隐私协议
                this.getView().openUrl(PortalPropertiesUtils.get("privacy_url_4"));
                break;
            case SENDPHONECODE:
                //发送手机验证码
                sendPhoneCode();
                break;
            case SENDEMAILCODE:
                //发送邮箱验证码
                sendEmailCode();
                break;
            case BTNBINDING_NEW:
                //点击绑定
                bindingCloudAccount();
                break;
            case IMAGEAP:
                //图形验证码
                generatorCaptcha(IMAGEAP);
                break;
            case IMAGEAP_EMAIL:
                //图形验证码
                generatorCaptcha(IMAGEAP_EMAIL);
                break;
        }

    }

    /**
     * 发送手机验证码
     */
    private void sendPhoneCode(){

        try{
            // Checks run in order: blank number, number format, captcha, then send. Each failed
            // check shows a tip and returns, so the countdown starts only after sendMessage
            // reports success.
            String phone = (String) getModel().getValue("phone_val");
            if(StringUtils.isBlank(phone)) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入手机号。", "BindingCloudAccountPlugin_2",
                        BOS_PORTAL_PLUGIN, new Object[0]), 2000);
                return;
            }

            // 多语言手机号码验证
            PhoneValidator phoneValidator = new PhoneValidator(phone,false);
            String errorMsg = phoneValidator.getErrorMsg();
            if (StringUtils.isNotEmpty(errorMsg)){
                this.getView().showTipNotification(ResManager.loadKDString("请输入正确的手机号格式。", "BindingCloudAccountPlugin_13",
                        BOS_PORTAL_PLUGIN, new Object[0]), 2000);
                return;
            }

            //校验图形验证码
            String verifycode = (String) getModel().getValue("verifycode");
            // A wrong captcha also redraws the image inside verifyImageCode, so the user has to
            // read the new one.
            if(!verifyImageCode(IMAGEAP, verifycode)){
                return;
            }

            boolean success = sendMessage(phone);
            if(success) {
                this.getView().showSuccessNotification(ResManager.loadKDString("发送成功。", "BindingCloudAccountPlugin_4",
                        BOS_PORTAL_PLUGIN, new Object[0]), 2000);
                startCountDown(SENDPHONECODE,PHONECOUNTOWNAP,PHONELABELAP,PHONESECONDLABEL);
            }
        }catch (Exception e){
            this.getView().showTipNotification(e.getMessage(),2000);
        }
    }

    /**
     * 发送邮箱验证码
     */
    private void sendEmailCode(){
        try{
            // Same flow as sendPhoneCode but for the email field, email captcha and email
            // countdown; sendMessage keys its cache entries by the email string.
            String email = (String) getModel().getValue("email_val");
            if(StringUtils.isBlank(email)) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入邮箱账号。", "BindingCloudAccountPlugin_3",
                        BOS_PORTAL_PLUGIN, new Object[0]), 2000);
                return;
            }

            boolean isEmail = kd.bos.dataentity.utils.StringUtils.isEmail(email);
            if(!isEmail){
                this.getView().showTipNotification(ResManager.loadKDString("请输入正确的邮箱格式。",
                        "PersonInformationPlugin_101", BOS_PORTAL_PLUGIN, new Object[0]), 2000);
                return;
            }

            String verifycode = (String) getModel().getValue("verifycode_email");
            if(!verifyImageCode(IMAGEAP_EMAIL, verifycode)){
                return;
            }
            boolean success = sendMessage(email);
            if(success) {
                this.getView().showSuccessNotification(ResManager.loadKDString("发送成功。", "BindingCloudAccountPlugin_4",
                        BOS_PORTAL_PLUGIN, new Object[0]), 2000);
                startCountDown(SENDEMAILCODE,EMAILCOUNTOWNAP,EMAILLABELAP,EMAILSECONDLABEL);
            }

        }catch (Exception e){
            this.getView().showTipNotification(e.getMessage(),2000);
        }
    }

    /**
     * 发送验证码后开始倒计时
     */
    private void startCountDown(String btnKey, String countdownap,String... lableap){
        // The countdown runs one second less than the account's message timeout; for example a
        // 60-second timeout gives a 59-second countdown. The account here comes from
        // getCorrectAccount with the tenant id, while sendMessage looks it up by account id alone.
        CountDown countDown = this.getControl(countdownap);

        Account correctAccount = AccountUtils.getCorrectAccount(RequestContext.get().getAccountId(), RequestContext.get().getTenantId());
        int msgTimeout = LoginMessageUtils.getMsgTimeout(correctAccount);
        countDown.setDuration(msgTimeout - 1);

        // 把发送验证码按钮隐藏,让倒计时按钮显示
        this.getView().setVisible(Boolean.FALSE, new String[]{btnKey});
        this.getView().setVisible(Boolean.TRUE, new String[]{countdownap});

        for (String s : lableap) {
            this.getView().setVisible(Boolean.TRUE, new String[]{s});
        }
    }

    /**
     * description: 显示指定tab
     *
     * @param key tab的key值
     * @return void
     */
    private void showTab(String key) {
        Tab tab = this.getControl("tabap");
        tab.activeTab(key);
    }

    /**
     * 发送消息
     * @param phoneOrEmail 手机号或邮箱账号
     * @return
     * @throws Exception
     * @throws InterruptedException
     */
    private boolean sendMessage(String phoneOrEmail) throws Exception, InterruptedException {
        // 验证码超时等待时间
        Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());
        // Checks run cooldown first, then the daily limit. The daily count is raised and saved
        // before the send is tried, so a failed send still uses up one of the ten daily sends.
        // Each new send clears the verify-failure counter, which gives the user three fresh tries
        // in verifyCode. The cooldown flag is set only after a successful send.
        int msgTimeout = LoginMessageUtils.getMsgTimeout(account);

        // The cooldown key is "sendcode_" followed by the phone or email string, so phone and
        // email cooldowns are tracked apart.
        String sendCodeKey = "sendcode_" + phoneOrEmail;
        String codeCache = cache.get(sendCodeKey);
        if (StringUtils.isNotBlank(codeCache)) {
            getView().showTipNotification(
                    String.format(ResManager.loadKDString("%s秒内不能重复发送验证码。", "BindingCloudAccountPlugin_5", BOS_PORTAL_PLUGIN, new Object[0]), msgTimeout),
                    2000);
            return false;
        }

        // 发送验证码限制，当日发送一定次数后，不允许发送验证码
        String limitTimeCacheKey = phoneOrEmail + GETCODETIMES;
        // A missing counter counts as zero. For example, a stored "9" passes the check, becomes 10
        // and is saved; the next request reads 10, meets the limit and is refused until the entry
        // expires at midnight.
        String total = cache.get(limitTimeCacheKey);
        int totalCount = 0;
        if (total != null) {
            totalCount = Integer.parseInt(total);
            int limitTimes = 10;
            // 达到10次则不允许再获得
            if (totalCount >= limitTimes) {
                getView().showTipNotification(ResManager.loadKDString("超过每日发送验证码次数限制。", "BindingCloudAccountPlugin_6", BOS_PORTAL_PLUGIN, new Object[0]),
                        2000);
                return false;
            }

        }

        // 次数加1
        totalCount++;
        // 设置每日发送验证码的超时时间(到次日零点)
        cache.put(limitTimeCacheKey, String.valueOf(totalCount), getSecondsNextDay());

        // 清除验证码验证次数
        cache.remove(getVerifyTimeKey(phoneOrEmail));

        // On success the cooldown flag is cached for msgTimeout seconds, which blocks a repeat
        // send to the same address until it expires.
        boolean result = doSendMessage(phoneOrEmail);
        if (result) {
            // 缓存到当前流程中，防止重复发送验证码
            cache.put(sendCodeKey, "true", msgTimeout);
        }

        return result;

    }

    /**
     * description: 获取验证码验证次数cache缓存key
     *
     * @param key
     *            key值手机号或当前邮箱
     * @return java.lang.String
     */
    private String getVerifyTimeKey(String key) {
        // Gives the address followed by "verifyTimes"; sendMessage removes this key on each send
        // and verifyCode counts failures under it.
        return key + VERIFY_TIMES;
    }

    /**
     * description: 当日发送次数cache控制时间
     *
     * @return int 到该天结束剩余多少秒
     */
    private int getSecondsNextDay() {
        // Moves the calendar to midnight at the start of tomorrow in the default time zone and
        // subtracts the current time. For example, at 23:59:30 it returns 30; integer division
        // drops leftover milliseconds.
        Calendar cal = Calendar.getInstance();

        // 添加一天
        cal.add(Calendar.DAY_OF_YEAR, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.MILLISECOND, 0);

        long seconds = (cal.getTimeInMillis() - System.currentTimeMillis()) / 1000;

        return (int) seconds;
    }

    /**
     * 发送验证码
     * @param phoneOrEmail
     * @return
     * @throws Exception
     * @throws InterruptedException
     */
    private boolean doSendMessage(String phoneOrEmail) throws Exception,InterruptedException {
        // The address that is sent is read again from the model field chosen by the radio value.
        // If the radio holds neither "1" nor "2", the body carries only the type entry.
        String accountType = (String)this.getModel().getValue(ACCOUNTTYPERADIO);
        Map<String, Object> body = new HashMap<>(8);
        body.put("type", "ERP_ACCOUNT_BIND");
        if(ACCOUNTTYPERADIO_PHONE.equals(accountType)){
            String phone = (String) getModel().getValue("phone_val");
            body.put("infoType", "PHONE");
            // The number is split on its dash; for example "+44-7700900" gives ccode "44" and
            // phone "7700900", while a number with no dash gives ccode "86" and the whole string.
            body.put("ccode", getCountryCode(phone));
            body.put("phone", getPhone(phone));
        }else if(ACCOUNTTYPERADIO_EMAIL.equals(accountType)){
            String email = (String) getModel().getValue("email_val");
            body.put("infoType", "EMAIL");
            body.put("email",email);
        }

        // A blank service config returns false, so sendMessage sets no cooldown even though the
        // daily count has already been raised.
        String config = DefaultParameterService.getDefaultValueByKey("cloud_customer_service_config");
        if(StringUtils.isBlank(config)) {
            return false;
        }
        // This may create and store new app credentials before sending; see
        // getCloudPlatformConfigInfo.
        CloudPlatformConfigInfo cloudPlatformConfigInfo = getCloudPlatformConfigInfo(config);

        CloudPlatformResult cloudPlatformResult = CloudPlatformUtils.sendVcodeByCloudPlatform(cloudPlatformConfigInfo, body);

        return cloudPlatformResult.isSuccess();
    }

    /**
     * 绑定云账号
     */
    private void bindingCloudAccount(){
        // When verifyCode succeeds it shows the success tab, fills the label with the user name
        // and the bound address, and writes an operation log. Failed checks inside verifyCode show
        // their own tips; exceptions are shown as a tip here.
        try{
            boolean result = verifyCode();
            if (result) {
                showTab("bindsuccesstab");
                String value="";
                String accountType = (String)this.getModel().getValue(ACCOUNTTYPERADIO);
                if(ACCOUNTTYPERADIO_PHONE.equals(accountType)){
                    // Concatenating with an empty string turns a null field value into the text
                    // "null" rather than throwing.
                    value = getModel().getValue("phone_val")+"";
                }else{
                    value = getModel().getValue("email_val")+"";
                }

                Label label = this.getView().getControl("successtips");
                label.setText(ResManager.loadKDString("您的账号（%1$s）已经绑定云账号（%2$s），您可在产品端访问相关云服务。", "BindingCloudAccountPlugin_10", BOS_PORTAL_PLUGIN, new Object[] {RequestContext.get().getUserName(),value }));
                //增加云账号绑定日志
                PortalLogUtils.addLog("bos_account_binding", "83bfebc8000037ac", "bindingCloudAccount", new MultiLangEnumBridge("绑定云账号", "BindingCloudAccountPlugin_14", BOS_PORTAL_PLUGIN), new MultiLangEnumBridge("成功绑定云账号", "BindingCloudAccountPlugin_15", BOS_PORTAL_PLUGIN));
            }
        }catch (Exception e){
            this.getView().showTipNotification(e.getMessage(),2000);
        }
    }

    /**
     * Works in three stages. Local checks come first: the address is present, a code was entered
     * and there are fewer than three recorded failures. The platform then checks the code and
     * returns a bind code. Finally it binds with that bind code and saves the relation. Only a
     * failure of the first platform call raises the failure count, and its success clears it.
     */
    private boolean verifyCode() throws Exception, InterruptedException {
        String code = "";
        String value = "";
        String accountType = (String)this.getModel().getValue(ACCOUNTTYPERADIO);
        Map<String, Object> body = new HashMap<>(8);
        if(ACCOUNTTYPERADIO_PHONE.equals(accountType)){
            value = (String)getModel().getValue("phone_val");
            if (StringUtils.isBlank(value)) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入手机号。", "BindingCloudAccountPlugin_2", BOS_PORTAL_PLUGIN, new Object[0]), 2000);
                return false;
            }

            code = (String)this.getModel().getValue("verify_phonecode");

            body.put("phone", getPhone(value));
            body.put("ccode", getCountryCode(value));
        }else if(ACCOUNTTYPERADIO_EMAIL.equals(accountType)){
            value = (String)getModel().getValue("email_val");
            if(StringUtils.isBlank(value)) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入邮箱账号。", "BindingCloudAccountPlugin_3", BOS_PORTAL_PLUGIN, new Object[0]), 2000);
                return false;
            }

            // The field key is used exactly as the form defines it.
            code = (String)this.getModel().getValue("verifye_mailcode");
            body.put("email", value);
        }
        // If the radio holds neither value, code stays empty, so the method stops here with the
        // same tip.
        if(StringUtils.isBlank(code)) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入验证码。", "BindingCloudAccountPlugin_7", BOS_PORTAL_PLUGIN, new Object[0]));
            return false;
        }

        int totalTimes = 0;

        // For example, after two failures the stored "2" still allows a try; a third failure
        // stores "3", and later attempts are refused until a new send clears the counter in
        // sendMessage.
        String times = cache.get(getVerifyTimeKey(value));
        if (times != null) {
            totalTimes = Integer.parseInt(times);
            int limitTime = 3;
            if (totalTimes >= limitTime) {
                this.getView().showTipNotification(ResManager.loadKDString("验证码不正确，请重新发送验证码。", "BindingCloudAccountPlugin_9", BOS_PORTAL_PLUGIN, new Object[0]), 2000);
                return false;
            }
        }
        String config = DefaultParameterService.getDefaultValueByKey("cloud_customer_service_config");
        if(StringUtils.isBlank(config)) {
            return false;
        }

        // Unlike doSendMessage, the app credentials are read straight from the parameter, with no
        // regeneration and no serviceId.
        Map<String, String> configData = JSONUtils.cast(config, HashMap.class);
        CloudPlatformConfigInfo cloudPlatformConfigInfo = new CloudPlatformConfigInfo();
        cloudPlatformConfigInfo.setAppId(configData.get("app"));
        cloudPlatformConfigInfo.setAppStr(configData.get("app_str"));
        cloudPlatformConfigInfo.setServiceUrl(configData.get("serviceUrl"));


        body.put("dc", RequestContext.get().getAccountId());

        // Missing product info ends verification with false and no tip.
        Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
        if (productInfo == null) {
            return false;
        }

        body.put("code", productInfo.get("productNo"));
        body.put("erpId", RequestContext.get().getCurrUserId());
        body.put("erpAccount", RequestContext.get().getUserName());
        body.put("username",RequestContext.get().getUserName());
        body.put("vcode",code);
        CloudPlatformResult cloudPlatformResult =  CloudPlatformUtils.getBindCodeByCloudPlatform(cloudPlatformConfigInfo,body);

        if(!cloudPlatformResult.isSuccess()) {
            totalTimes++;
            // Stored with no timeout, unlike the other entries in this cache.
            cache.put(getVerifyTimeKey(value), totalTimes + "");
            this.getView().showTipNotification(ResManager.loadKDString("验证码不正确。", "BindingCloudAccountPlugin_8", BOS_PORTAL_PLUGIN, new Object[0]));
            return false;
        }
        // The counter is cleared as soon as the code is accepted, before the bind code is parsed.
        cache.remove(getVerifyTimeKey(value));
        Object data = cloudPlatformResult.getData();
        Map<String, String> result = new HashMap<>(8);
        if (data != null) {
            result = JSONUtils.cast(data.toString(), HashMap.class);
        } else {
            return false;
        }
        // The same body, now including bindCode, is reused for the bind call, so the address, user
        // and product entries are sent again.
        body.put("bindCode",result.get("bindCode"));
        cloudPlatformResult =  CloudPlatformUtils.bindCloudAccountByCloudPlatform(cloudPlatformConfigInfo,body);
        if(cloudPlatformResult.isSuccess()){
            data = cloudPlatformResult.getData();
            // The bind response is expected to carry uid and identity, which saveCloudUserRelation
            // reads.
            result = JSONUtils.cast(data.toString(), HashMap.class);
            saveCloudUserRelation(result,value);
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("产品实例码校验失败，请联系管理员。", "BindingCloudAccountPlugin_18", BOS_PORTAL_PLUGIN, new Object[0]), 2000);
            return false;
        }
        return cloudPlatformResult.isSuccess();
    }

    /**
     * 将返回的结果保存起来绑定对应的中台用户
     * @param result
     * @param value
     */
    private void saveCloudUserRelation(Map<String, String> result, String value) {
        // Upserts the current user's bos_cloud_user_relation row: it reuses the first loaded row
        // if one exists, otherwise it creates one, then overwrites user, uid, identity and the
        // bound address. It then copies the uid onto the bos_user record, but only when the uid is
        // numeric.
        List<QFilter> qFilterList = new ArrayList<>(8);
        qFilterList.add(new QFilter("user","=", RequestContext.get().getCurrUserId()));
        DynamicObject[] array = BusinessDataServiceHelper.load("bos_cloud_user_relation", "user,uid,identity,registeraccount", qFilterList.toArray(new QFilter[qFilterList.size()]));
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject("bos_cloud_user_relation");
        if(array != null && array.length > 0) {
            data = array[0];
        }
        data.set("user", RequestContext.get().getCurrUserId());
        data.set("uid",result.get("uid"));
        data.set("identity",result.get("identity"));
        data.set("registeraccount",value);
        SaveServiceHelper.save(new DynamicObject[] {data});

        DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
        // Commons-lang isNumeric returns false for null or empty, so a missing or non-numeric uid
        // leaves bos_user unchanged while the relation row still stores it.
        if(StringUtils.isNumeric(result.get("uid"))) {
            user.set("fuid", Long.parseLong(result.get("uid")));
            SaveServiceHelper.update(new DynamicObject[] {user});
        }

    }

    /**
     * description: 获取手机号不带国别码
     *
     * @param phone 手机号
     * @return java.lang.String
     */
    private static String getPhone(String phone) {
        // Returns the second dash segment. For example "+1-5550100" gives "5550100" and
        // "+1-555-0100" gives "555". "123-" splits into one piece, since trailing empties are
        // dropped, and is returned unchanged, as are null and blank input.
        if (StringUtils.isNotBlank(phone)) {
            if (phone.contains("-")) {
                if (phone.split("-").length > 1) {
                    return phone.split("-")[1];
                }
            }
        }
        return phone;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // The bind button is enabled only when the checkbox value parses as true; null or any
        // other value disables it.
        String fieldKey = e.getProperty().getName();
        if (StringUtils.equals("checkboxfield_new", fieldKey)) {
            Object flag = getModel().getValue("checkboxfield_new");
            if (null != flag && Boolean.parseBoolean(flag.toString())) {
                // 选中用户协议checkbox，绑定按钮可以触发点击事件
                getView().setEnable(true, new String[] { BTNBINDING_NEW });
            } else {
                getView().setEnable(false, new String[] { BTNBINDING_NEW });
            }
        }
    }

    /*
     * 创建appid appsecret
     */
    private CloudPlatformConfigInfo createAppSecretByCloudPlatform(CloudPlatformConfigInfo cloudPlatformConfigInfo) throws Exception, InterruptedException {
        // Uses the app id cached for ten minutes or creates one on the platform, then waits three
        // seconds. It fetches that app's secret, decrypts it with the seed string and writes app,
        // app_str and prodInstCode back into the service config parameter for the account. Missing
        // product info returns the input unchanged, and platform failures throw with the
        // platform's message.
        Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
        List<Map<String, String>> list = new ArrayList<>(8);
        if (productInfo == null) {
            return cloudPlatformConfigInfo;
        }
        list.add(productInfo);

        // A cached id lets repeated calls within ten minutes skip creation and its three-second
        // wait.
        String createAppId = cache.get("x-acgw-create-appid_sales");
        CloudPlatformResult cloudPlatformResult = new CloudPlatformResult();

        cloudPlatformConfigInfo.setUrl(DefaultParameterService.getDefaultValueByKey("cloud_platform_mcapi_url"));
        // 获取seedid,seedstr
        String config = DefaultParameterService.getDefaultValueByKey("login_sms_app_config");
        if(StringUtils.isNotBlank(config)) {
            Map<String, Object> map = JSONUtils.cast(config, HashMap.class);
            // Concatenation turns a missing key into the text "null" rather than null.
            cloudPlatformConfigInfo.setSeedId(map.get("seed_app") + "");
            cloudPlatformConfigInfo.setSeedStr(map.get("seed_app_str") + "");
        }
        if (StringUtils.isBlank(createAppId)) {
            cloudPlatformResult = CloudPlatformUtils.createAppSecretByCloudPlatform(cloudPlatformConfigInfo, list);
            if (cloudPlatformResult.isSuccess()) {
                createAppId = cloudPlatformResult.getData() + "";
                cache.put("x-acgw-create-appid_sales", createAppId, 600);
                //创建app后，等待一段时间再请求appstr
                Thread.sleep(3 * 1000);
            } else {
                throw new Exception(cloudPlatformResult.getMessage());
            }
        }

        cloudPlatformResult = CloudPlatformUtils.getAppSecretByCloudPlatform(cloudPlatformConfigInfo, createAppId);
        if (!cloudPlatformResult.isSuccess()) {
            throw new Exception(cloudPlatformResult.getMessage());
        }

        Object data = cloudPlatformResult.getData();
        if (data != null) {
            Map<String, String> result = JSONUtils.cast(data.toString(), HashMap.class);
            String appId = result.get("appId");

            // Decryption needs the seed string set from login_sms_app_config just above; if that
            // parameter is blank the seed string is whatever the caller supplied.
            String appSrt = CloudPlatformUtils.decryptGCM(cloudPlatformConfigInfo.getSeedStr(), result.get("appSrt"));
            // 设置到配置信息中
            cloudPlatformConfigInfo.setAppId(appId);
            cloudPlatformConfigInfo.setAppStr(appSrt);

            // 保存到参数表
            Map<String, Object> params = JSONUtils.cast(DefaultParameterService.getDefaultValueByKey("cloud_customer_service_config"), HashMap.class);
            params.put("app", appId);
            params.put("app_str", appSrt);
            params.put("prodInstCode", productInfo.get("prodInstCode"));
            DefaultParameterService.updateDefaultParamsConfig(AccountUtils.getAccountById(RequestContext.get().getAccountId()), "cloud_customer_service_config", JSONUtils.toString(params));
        }
        return cloudPlatformConfigInfo;
    }

    /**
     * description: 创建token中的body值
     *
     * @return java.util.Map<java.lang.String, java.lang.Object>
     */
    private Map<String, Object> wrapData(CloudPlatformConfigInfo cloudPlatformConfigInfo) {
        // Builds the body embedded in the QR code from the current user and account. The code is
        // "UNKNOW" when no product info is available, and the seed id is sent as appId.
        Map<String, Object> body = new HashMap<>(8);
        body.put("dc", RequestContext.get().getAccountId());

        Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
        if (productInfo == null) {
            body.put("code", "UNKNOW");
        } else {
            body.put("code", productInfo.get("productNo"));
        }
        body.put("erpId", RequestContext.get().getCurrUserId());
        body.put("erpAccount", RequestContext.get().getUserName());
        body.put("username",RequestContext.get().getUserName());
        body.put("appId", cloudPlatformConfigInfo.getSeedId());
        return body;

    }

    /**
     * description: 获取手机号国别码
     *
     * @param phone 手机号
     * @return java.lang.String
     */
    private String getCountryCode(String phone) {
        // Defaults to "86". With a dash it takes the first segment and strips a single leading
        // plus; for example "+44-7700900" gives "44". A trailing dash with nothing after it keeps
        // the default.
        String countryCode = "86";
        if (StringUtils.isNotBlank(phone)) {
            if (phone.contains("-")) {
                if (phone.split("-").length > 1) {
                    countryCode = phone.split("-")[0];
                    if (countryCode.startsWith("+")) {
                        countryCode = countryCode.substring(1, countryCode.length());
                    }
                }
            }
        }
        return countryCode;
    }

    /**
     * 生成图形验证码
     * @param imageControl
     */
    private void generatorCaptcha(String imageControl){

        try {
            // Shows the image from "content" and caches the "verifycode" answer for 60 seconds
            // under a key made of "captcha", the image key and the user id. An empty map changes
            // nothing, and an IOException is only logged, so the previous answer stays cached.
            Map<String, Object> map = CaptchaGeneratorUtils.generatorCaptcha();
            if (!ObjectUtils.isEmpty(map)) {

                Image image = this.getControl(imageControl);
                image.setUrl(map.get("content").toString());

                cache.put(CAPTCHA+imageControl+RequestContext.get().getCurrUserId(), map.get("verifycode").toString(), 60);
            }

        } catch (IOException ex) {
            logger.warn("kd.bos.portal.pluginnew.BindingCloudAccountPlugin.generatorCaptcha#验证码生成失败。");
        }
    }

    /**
     * 校验图形验证码
     * @param verifycode 输入值
     * @return
     */
    private boolean verifyImageCode(String keyStr, String verifycode){
        // Compares without regard to case. An expired or missing cache entry reads as null, and
        // equalsIgnoreCase returns false for null, so the input is rejected and a new captcha is
        // drawn.
        if(StringUtils.isBlank(verifycode)){
            this.getView().showTipNotification(ResManager.loadKDString("请输入图形验证码。", "BindingCloudAccountPlugin_11", BOS_PORTAL_PLUGIN, new Object[0]));
            return false;
        }
        String verifycodeCache = cache.get(CAPTCHA+keyStr+RequestContext.get().getCurrUserId());
        // 图形验证码不区分大小写
        if(!verifycode.equalsIgnoreCase(verifycodeCache)){
            this.getView().showTipNotification(ResManager.loadKDString("图形验证码错误，请重新输入。", "BindingCloudAccountPlugin_12", BOS_PORTAL_PLUGIN, new Object[0]));
            //更新图形验证码
            generatorCaptcha(keyStr);
            return false;
        }else{
            cache.remove(CAPTCHA+keyStr+RequestContext.get().getCurrUserId());
            generatorCaptcha(keyStr);
            return true;
        }
    }

    /**
     * 获取cloudPlatformConfigInfo
     * @param config
     * @return
     * @throws Exception
     */
    private CloudPlatformConfigInfo getCloudPlatformConfigInfo(String config) throws Exception {
        // Reuses the stored app id and secret unless either is blank or the stored product
        // instance code differs from the license; in those cases it creates new credentials.
        // serviceUrl is set last so it is present on both paths.
        Map<String, String> configData = JSONUtils.cast(config, HashMap.class);
        CloudPlatformConfigInfo cloudPlatformConfigInfo = new CloudPlatformConfigInfo();
        cloudPlatformConfigInfo.setServiceId(configData.get("serviceId"));
        cloudPlatformConfigInfo.setAppId(configData.get("app"));
        cloudPlatformConfigInfo.setAppStr(configData.get("app_str"));
        String prodInstCode = configData.get("prodInstCode");
        // 缺少appid、appstr或产品实例码不一致时需要再次调用创建appid appsecret
        if(StringUtils.isBlank(cloudPlatformConfigInfo.getAppId())
            || StringUtils.isBlank(cloudPlatformConfigInfo.getAppStr())
                || !checkprodInstCode(prodInstCode)) {
            cloudPlatformConfigInfo.setUrl(DefaultParameterService.getDefaultValueByKey("cloud_platform_mcapi_url"));
            cloudPlatformConfigInfo = createAppSecretByCloudPlatform(cloudPlatformConfigInfo);
        }
        cloudPlatformConfigInfo.setServiceUrl(configData.get("serviceUrl"));
        return cloudPlatformConfigInfo;
    }

    private boolean checkprodInstCode(String prodInstCode) {
        // True only when the license map is non-empty and its prodInstCode is non-blank and equal
        // to the stored one; a null stored code is always false.
        Map<String, String> lic = LicenseServiceHelper.getProductInfo();
        if(MapUtils.isNotEmpty(lic)
                && StringUtils.isNotBlank(lic.get("prodInstCode"))
                && lic.get("prodInstCode").equals(prodInstCode)) {
            return true;
        }
        return false;
    }

    @Override
    public void tabSelected(final TabSelectEvent event) {
        // Tab keys other than the phone and email pages leave the account type unchanged.
        String subTabKey = event.getTabKey();
        if("tabpageap_phone".equals(subTabKey)){
            this.getModel().setValue(ACCOUNTTYPERADIO,ACCOUNTTYPERADIO_PHONE);
        }else if("tabpageap_email".equals(subTabKey)){
            this.getModel().setValue(ACCOUNTTYPERADIO,ACCOUNTTYPERADIO_EMAIL);
        }
    }
}
