/*
 * Abstract form plugin behind the personal-center panel, shared by two layouts that subclasses
 * choose through isNewPortal(). The lifecycle hooks afterCreateNewData, afterBindData and
 * registerListener fill the header fields (user, main department, proverb, tenant, org, business
 * partner, business role) and attach click listeners that differ by layout. click, entryRowClick
 * and customEvent turn user actions into modal forms, list pickers or client actions. Picker
 * results come back through closedCallBack, keyed by the action id given to each CloseCallBack,
 * and language changes come back through confirmCallBack, keyed by a callback id set to the chosen
 * language. In the old layout, tasks and unread messages load lazily: showAllMsg shows spinners
 * and registers a client callback, and clientCallBack then fills both entry grids.
 */
package kd.bos.portal.pluginnew.common;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.inte.api.EnabledLang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.model.Language;
import kd.bos.login.user.LanguageService;
import kd.bos.mservice.sysparam.SystemParamService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.UserBizRoleCache;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.portal.service.PersonalSettingService;
import kd.bos.portal.util.ImageUtil;
import kd.bos.portal.util.NewPortalUtils;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.portal.util.PortalUserAgentUtils;
import kd.bos.portal.util.PortalUserUtils;
import kd.bos.portal.util.TaskAndMsgUtil;
import kd.bos.portal.util.YZJSpecialEditionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.portal.InitailVersionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.session.SessionManager;
import kd.bos.workflow.message.api.IMessageCenterService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 个人中心通用类
 */
public abstract class PersonalSettingAbstract  extends AbstractFormPlugin implements RowClickEventListener {
    /**
     * Model field that shows the selected business role's name; switchBizRole writes the same key
     * as a literal.
     */
    public static final String BIZROLE = "bizrole";
    /**
     * Entity id used both to load a single role by id and as the base entity of the role-switch
     * list.
     */
    public static final String PERM_BUSIROLE = "perm_busirole";
    public static final String PERSONAL_SETTING_PLUGIN_6 = "PersonalSettingPlugin_6";
    public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    /**
     * Page-cache key for the theme panel's visibility flag: "0" is written in afterCreateNewData,
     * and "0" or "1" in showSwitchThemePanel.
     */
    public static final String SWITCHTHEMEPANEL_SHOW = "switchthemepanelShow";
    public static final String ENABLE = "enable";
    public static final String DESCRIPTION = "description";
    public static final String GROUP_NUMBER = "group.number";
    public static final String NUMBER = "number";
    public static final String NUMBER_AND_KEYMAP = "numberAndKeymap";
    public static final String COLOR = "color";
    public static final String HEADPANEL = "headpanel";
    public static final String ISDEFAULT = "isdefault";
    public static final String CONTENT = "content";
    private static Log logger = LogFactory.getLog(PersonalSettingAbstract.class);
    /**
     * One instance per plugin, used to read and store the current user's appearance mode.
     */
    protected  PersonalSettingService personalSettingService = new PersonalSettingService();

    /**
     * Form id sent with the client close command when the blank panel is clicked.
     */
    private static final String BILL_PERSONAL_INFO_ID = "bos_portal_personalinfo";

    private static final String CLIENT_COMMAND_BILL_CLOSE = "closeSlideBill";

    private static final String BTN_SETTING = "btn_setting";
    private static final String BTN_ABOUT = "btn_about";
    private static final String BTN_LOGINOUT = "btn_loginout";
    /** 普通菜单 新门户 按钮 */
    private static final String BTN_NEWPORTAL = "btn_newportal";
    /**
     * The four switch icon keys below also serve as CloseCallBack action ids, so closedCallBack's
     * switch matches on the same strings.
     */
    private static final String SVG_SWITCH_TENANT = "svg_switchtenant";
    private static final String SVG_SWITCH_ORG = "svg_switchorg";
    private static final String SVG_SWITCH_BUSPARTNER = "svg_switchbuspartner";
    private static final String SVG_SWITCH_BIZROLE = "svg_switchbizrole";

    public static final String SVG_SWITCH_THEME = "svg_switchtheme";

    private static final String NOTIFY_ENTITY = "notifyentity";
    private static final String LABEL_NOTIFYMORE = "notifymore";
    private static final String LABEL_NOTIFY_TITLE = "notifytitlelabel1";
    private static final String NOTIFY_PANEL = "notifypanel";
    private static final String BLANK_PANEL = "blankpanel";
    /**
     * Used both as the form id in the fallback URL and as the app main number when the message
     * center is opened.
     */
    private static final String WF_TASKCENTERHOME = "wf_msg_center";

    private static final String ENTITY_ID_PROVERBS = "bos_proverbs";

    private static final String MSG_ENTITY = "msgentity";
    private static final String LABEL_MSGMORE = "msgmore";
    private static final String LABEL_MSG_TITLE = "msgtitlelabel1";
    private static final String NOMSG_PANEL = "nomsgpanel";
    /**
     * Passed as the count argument to both message-center queries that feed the notification and
     * message grids.
     */
    private static final int DEFAULT_COUNT = 5;

    /**
     * Together with HTML_MORE_LABEL, used by replaceHtmlLabel to cut multi-line content down to
     * its first line.
     */
    private static final String HTML_NEWLINE_LABEL = "<br/>";
    private static final String HTML_MORE_LABEL = "...";
    private static final String ICON_USER_CENTER = "icon_usercenter";
    private static final String SERVICE_PANEL = "servicepanel";

    public static final String KEY_THEME_FRONT = "theme_";
    public static final String KEY_THEME_PANEL = "theme_panel";


    /**
     * Image shown in both loading panels from showAllMsg until showNotification and showMessage
     * replace the panels.
     */
    private static final String LOADING_IMAGE_URL = "/images/pc/other/jcfwb_loading_100_100.gif";
    private static final String KEY_MARK_LOADING_PANEL = "markloadingpanel";
    private static final String KEY_MSG_LOADING_PANEL = "msgloadingpanel";
    private static final String KEY_MARK_IMAGE = "markloading";
    private static final String KEY_MSG_IMAGE = "msgloading";
    /** 切换语言 按钮 */
    private static final String BTN_LANG = "btn_lang";
    /** 旧门户 按钮 */
    private static final String BTN_OLDPORTAL = "btn_oldportal";
    /** 用户中心 按钮 */
    public static final String BTN_USERCENTER = "btn_usercenter";


    /**
     * 判断是新的布局，还是老的布局
     * @return ture：新UI  false：老UI
     */
    public abstract boolean isNewPortal();

    /**
     * 初始化主题
     */
    public abstract void initTheme(DynamicObject[] themes);

    /**
     * 切换换肤
     */
    public abstract void switchTheme(String themeArgs);

    /**
     * 用户中心的可见性
     */
    public abstract void userCenterDisplay();

    /**
     * 获取切换新旧门户按钮的标识
     * @return s[]
     */
    public String[] getSwitchPortalBtn() {return new String[]{};}
    /**
     * 设置切换新旧门户按钮visible
     */
    public void setSwitchPortalBtnVisible() {
        // On mobile only the old-portal button is hidden. Elsewhere, unless isInitailVersion(6)
        // holds, every key from getSwitchPortalBtn() is made visible; the base version returns an
        // empty array, so nothing shows unless a subclass supplies keys. In every other case
        // visibility stays as the form defines it.
        boolean isNewTenant = InitailVersionServiceHelper.isInitailVersion(6);
        if (PortalUserAgentUtils.isMobile()) {
            getView().setVisible(false, "btn_oldportal");
        } else if (!isNewTenant) {
            getView().setVisible(true, getSwitchPortalBtn());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Runs for both layouts before the layout-specific branch, so portal-switch buttons are
        // settled first.
        setSwitchPortalBtnVisible();

        // 新UI 跟 老UI 的用户中心按钮的可见性不同
        userCenterDisplay();

        // 新UI 设置提示信息，老UI 处理换肤面板和业务角色
        if (isNewPortal()) {
            setToolTips();
        } else {
            // 老门户换肤
            getPageCache().put(SWITCHTHEMEPANEL_SHOW, "0");
            // Hides the business-role panel unless the base app parameter enables a single
            // business role.
            bizRoleDisplay();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Loading happens here only when the view has no main view. Otherwise this hook loads
        // nothing, and the same loading runs in customEvent when "afterShowSlideBill" arrives.
        if (getView().getMainView() == null) {
            // 初始化用户信息
            initUserInfo();
            // 新UI 跟 老UI 的可见性不同
            if (isNewPortal()) {
                // Pushes the fields set by initUserInfo to the client; each layout refreshes its
                // own root panel key.
                getView().updateView("flexpanelap");
            } else {
                initBizRole();
                // 显示消息
                showAllMsg();
                // showAllMsg only shows spinners here; the grids are filled later, when the
                // "showAllMsg" client callback returns.
                getView().updateView("flexpanelap1");
            }
        }

    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // The new layout ignores client callbacks here, because only the old layout registers
        // "showAllMsg".
        if (!isNewPortal()) {
            if (e == null || StringUtils.isBlank(e.getName())) {
                return;
            }
            if ("showAllMsg".equals(e.getName())) {
                // Second half of the lazy load: each call hides its own spinner and then shows
                // either its grid or its empty panel.
                showNotification();
                showMessage();
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {

        // Org and business-partner icons and the about button behave the same in both layouts.
        addVectorClickListener(SVG_SWITCH_ORG);
        addVectorClickListener(SVG_SWITCH_BUSPARTNER);
        addButtonClickListener(BTN_ABOUT);
        // 新UI 跟 老UI 的点击事件不同
        if (isNewPortal()) {
            // Setting and logout use the same keys in both layouts, but are vectors in the new
            // form and buttons in the old one, so each key must be registered with the matching
            // control type.
            addVectorClickListener(BTN_LANG);
            addButtonClickListener(BTN_USERCENTER);
            addButtonClickListener(BTN_OLDPORTAL);
            addVectorClickListener(BTN_SETTING);
            addVectorClickListener(BTN_LOGINOUT);
        } else {
            addButtonClickListener(BTN_SETTING);
            addButtonClickListener(BTN_LOGINOUT);
            addButtonClickListener(BTN_NEWPORTAL);
            addVectorClickListener(SVG_SWITCH_TENANT);
            addVectorClickListener(SVG_SWITCH_BIZROLE);
            addVectorClickListener(SVG_SWITCH_THEME);
            // Clicks on the service panel reach click(), which handles it like the user-center
            // button.
            Container servicePanel = this.getControl(SERVICE_PANEL);
            if (servicePanel != null) {
                servicePanel.addClickListener(this);
            }

            addContainerClickListener();
            Label notifymore = this.getControl(LABEL_NOTIFYMORE);
            if (notifymore != null) {
                notifymore.addClickListener(this);
            }
            Label notifytitle = this.getControl(LABEL_NOTIFY_TITLE);
            if (notifytitle != null) {
                notifytitle.addClickListener(this);
            }
            // Row clicks on both grids go to entryRowClick, which tells them apart by entry key.
            EntryGrid entryentity = this.getControl(NOTIFY_ENTITY);
            if (entryentity != null) {
                entryentity.addRowClickListener(this);
            }
            Label msgmore = this.getControl(LABEL_MSGMORE);
            if (msgmore != null) {
                msgmore.addClickListener(this);
            }
            Label msgtitle = this.getControl(LABEL_MSG_TITLE);
            if (msgtitle != null) {
                msgtitle.addClickListener(this);
            }
            EntryGrid msgentity = this.getControl(MSG_ENTITY);
            if (msgentity != null) {
                msgentity.addRowClickListener(this);
            }
        }
    }

    /**
     * The blank panel's click closes the personal-info slide bill (see the BLANK_PANEL case in
     * click).
     */
    private void addContainerClickListener() {

        Container notifyPanel = this.getControl(NOTIFY_PANEL);
        if (notifyPanel != null) {
            notifyPanel.addClickListener(this);
        }

        Container blankPanel = this.getControl(BLANK_PANEL);
        if (null != blankPanel) {
            blankPanel.addClickListener(this);
        }
    }

    /**
     * Null check because a key may be absent from one layout's form; a missing control is simply
     * skipped.
     */
    private void addButtonClickListener(String key) {
        Button button = this.getControl(key);
        if (button != null) {
            button.addClickListener(this);
        }
    }

    /**
     * Same as addButtonClickListener but for vector icons; a missing control is skipped.
     */
    private void addVectorClickListener(String key) {
        Vector vector = this.getControl(key);
        if (vector != null) {
            vector.addClickListener(this);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // Dispatches events raised by the client: slide-bill shown, and the language, theme and
        // appearance-mode custom controls. Unknown keys are ignored.
        if ("afterShowSlideBill".equals(e.getKey())) {
            // 初始化用户信息
            initUserInfo();
            // 新UI 跟 老UI 的 false 的处理流程不同
            if (!isNewPortal()) {
                // The loading mask spans the synchronous setup and is hidden right after
                // showAllMsg. The message grids themselves finish later through the client
                // callback.
                getView().showLoading(null, 3000);
                initBizRole();
                Image imageUserCenter = this.getControl(ICON_USER_CENTER);
                if (imageUserCenter != null) {
                    // Resets the user-center icon every time the slide bill opens.
                    imageUserCenter.setUrl("/icons/pc/other/grzx_yhzx_24_24.png");
                }
                // 显示消息
                showAllMsg();
                getView().hideLoading();
            }
        } else if ("langcustomcontrol".equals(e.getKey())) {
            // 切换语言
            switchLang(e.getEventArgs());

        } else if ("themecustomcontrol".equals(e.getKey())) {
            switchTheme(e.getEventArgs());
        } else if ("modecustomcontrol".equals(e.getKey())) {
            switchAppearanceMode(e.getEventArgs());
        }
    }

    /**
     * Expects a JSON object whose "key" holds a language number. Blank args or a missing key do
     * nothing. If the key equals the current language name (ignoring case), nothing happens;
     * otherwise a Yes/No confirm opens whose callback id is the language, so confirmCallBack
     * receives it through getCallBackId. Example: current zh_CN, args {"key":"en_US"} opens the
     * confirm.
     */
    private void switchLang(String args) {

        if (StringUtils.isBlank(args)) {
            return;
        }

        Map<String, Object> map = SerializationUtils.fromJsonString(args, Map.class);
        if(map.get("key") == null) {
            return;
        }
        String lang = map.get("key").toString();
        // 选择新语言需要刷新，页面刷新使新语言取得相应效果
        if (StringUtils.isNotBlank(lang)) {
            // 不切换和当前语言相同的语言
            if (lang.equalsIgnoreCase(RequestContext.get().getLang().name())){
                return;
            }
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(lang, this);
            getView().showConfirm(ResManager.loadKDString("切换语言需要刷新后生效，是否刷新？", "PersonalSettingNewPlugin_3", BOS_PORTAL_PLUGIN), MessageBoxOptions.YesNo, callBackListener);
        }
    }

    // 切换模式
    private void switchAppearanceMode(String args) {
        // Unlike a language change, a mode change needs no confirm or reload. The mode is stored
        // for the current user, sent to the client through the setAppearanceMode action, and
        // written back to the custom control so it shows the selection. Blank args or a missing
        // key do nothing.
        if (StringUtils.isBlank(args)) {
            return;
        }

        Map<String, Object> map = SerializationUtils.fromJsonString(args, Map.class);
        if(map.get("key") == null) {
            return;
        }
        String mode = map.get("key").toString();
        personalSettingService.modifyAppearanceMode(RequestContext.get().getCurrUserId(), mode);
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        proxy.addAction("setAppearanceMode", mode);
        CustomControl customControl = this.getControl("modecustomcontrol");
        customControl.setData(mode);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Only switchLang registers a confirm listener in this class, so the callback id here is a
        // language number. Any result other than No goes on to switch and reload.
        super.confirmCallBack(evt);

        // 点否什么也不做
        if (MessageBoxResult.No == evt.getResult()) {
            return ;
        }

        // 刷新使切换后语言有效
        switchLanguage(evt.getCallBackId());
        IClientViewProxy iClientViewProxy = getView().getService(IClientViewProxy.class);
        Map<String,String> mpURL = new HashMap<>(2);
        RequestContext context = RequestContext.get();
        mpURL.put("url", context.getClientFullContextPath());
        mpURL.put("openStyle", "0");
        iClientViewProxy.addAction("openUrl", mpURL);
    }


    /**
     * 切换语言
     */
    private void switchLanguage(String sysLang){

        // Writes the language to the global session only when three checks pass: a request context
        // exists, the value differs from the current language name (case-sensitive here), and it
        // matches, ignoring case, a language number of the current account's languages. Example:
        // current zh_CN, sysLang en_US, and en_US in the account list means "language" is set to
        // en_US as given.
        RequestContext rc = RequestContext.get();
        if (rc == null)
        {
            return;
        }

        // 如果当前用户选择语言和之前不同，则编辑Global sessionId 中language
        if (sysLang.equals(rc.getLang().name()))
        {
            return;
        }

        boolean needChange = false;

        //依据租户编码,获取用户账户
        String sessionId = rc.getTenantCode();
        Account currentCenter = AccountUtils.getCorrectAccount(rc.getAccountId(),sessionId);

        List<Language> languageList = LanguageService.getAllLanguage(currentCenter);
        for (Language langObj : languageList)
        {
            //对比相同的
            if (sysLang.equalsIgnoreCase(langObj.getNumber()))
            {
                needChange = true;
                break;
            }
        }

        if (!needChange)
        {
            return ;
        }

        // 编辑session中language
        sessionId = rc.getGlobalSessionId();
        SessionManager.editSessionValue(sessionId,"language",sysLang);

    }

    /**
     * The selected role id is cached per user as a string; an empty string means no role, and the
     * localized placeholder is shown instead. Otherwise the id is parsed to a Long and the role is
     * loaded by id to show its name.
     */
    private void initBizRole() {
        Long userId = RequestContext.get().getCurrUserId();
        String selBizRole = UserBizRoleCache.getSelBizRole(userId);
        if ("".equals(selBizRole)) {
            getModel().setValue(BIZROLE, ResManager.loadKDString("无", "PersonalSettingPlugin_0", BOS_PORTAL_PLUGIN));
            return;
        }
        Long bizRoleId = Long.valueOf(selBizRole);

        DynamicObject bizRole = BusinessDataServiceHelper.loadSingle(bizRoleId, PERM_BUSIROLE);
        String bizRoleName = bizRole.get("name").toString();
        getModel().setValue(BIZROLE, bizRoleName);
    }

    /**
     * Reads the current user from cache, filtered to enabled users. When none matches, only the
     * context user name is shown, and avatar, department, proverb, tenant, themes, org and
     * business partner are all skipped.
     */
    private void initUserInfo() {

        // 当前用户
        Long userId = RequestContext.get().getCurrUserId();

        String selectFields = "id, name, picturefield, ispartjob, dpt, position,entryentity";
        QFilter idFilter = new QFilter("id", "=", userId);
        QFilter enableFilter = new QFilter(ENABLE, "=", true);
        QFilter[] filters = new QFilter[] { idFilter, enableFilter };

        DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache("bos_user", selectFields, filters);
        if (userObj == null) {
            // 用户不存在或已禁用时只显示用户名称
            getModel().setValue("user", RequestContext.get().getUserName());
        }else {
            // 初始化用户头像
            Image icon = this.getControl("icon");
            String imageUrl = ImageUtil.getCurrentUserAvatarPath(true);
            icon.setUrl(imageUrl);

            // 初始化用户名称
            getModel().setValue("user", userObj.getString("name"));
            //获取主组织
            DynamicObjectCollection entryCol = userObj.getDynamicObjectCollection("entryentity");
            // The main department is the first entry not flagged part-time. The loop stops at that
            // entry even when its department is null. Example: entries [part-time A, B, C] pick B.
            if(entryCol != null && !entryCol.isEmpty()){

                for(DynamicObject entry:entryCol){
                    boolean ispartjob = entry.getBoolean("ispartjob");
                    if(ispartjob){
                        continue;
                    }
                    DynamicObject dpt = entry.getDynamicObject("dpt");
                    if(dpt != null){
                        // Caches the department id and name for showPersonInformationFrom before
                        // showing the name in the model.
                        setOrgPageCache(dpt);
                        getModel().setValue("mainorg", dpt.get("name"));
                    }
                    break;
                }
            }

            // 初始化用户箴言
            getModel().setValue("proverbs", genProverbs());

            // 初始化当前租户
            getModel().setValue("account", getAccountName());

            //  初始化可选主题、语言
            DynamicObject[] theme = getEnableThemeListSort();

            // The panel flexpanelap112 is hidden whenever the YZJSpecialEditionUtils check reports
            // its setting as open.
            Boolean visible = !YZJSpecialEditionUtils.isOpenYunzhiJiaSetting();

            getView().setVisible(visible, "flexpanelap112");

            // Themes are handed to the subclass in both layouts; language and appearance-mode
            // controls exist only in the new layout.
            initTheme(theme);
            if (isNewPortal()) {
                initLang();
                initAppearanceMode();
            }

            // 当前用户类型
            Integer type = getType(userId);

            // Org initialization runs before the business-partner step and fills the "org"
            // page-cache entry read by the settings form.
            initOrg(userId);

            // 初始化商务伙伴
            initBusPartner(type);
        }
    }

    /**
     * Stores the department id and a plain display name. When the name field holds a LocaleString,
     * the value for the current locale is cached instead of the raw object.
     */
    private void setOrgPageCache(DynamicObject dpt) {
        getPageCache().put("mainOrg", dpt.getString("id"));
        if(dpt.get("name") instanceof LocaleString) {
        	getPageCache().put("mainOrgName", dpt.getLocaleString("name").getLocaleValue());
        }else {
        	getPageCache().put("mainOrgName", dpt.getString("name"));
        }
    }

    private void initAppearanceMode() {
        // A blank stored mode leaves the control's data untouched, so it keeps whatever the form
        // defines.
        long userId = RequestContext.get().getCurrUserId();
        String mode = this.personalSettingService.getAppearanceMode(userId);
        if (StringUtils.isNotBlank(mode)) {
            CustomControl customControl = this.getControl("modecustomcontrol");
            customControl.setData(mode);
        }
    }

    /**
     * 查询当前租户下所有启用的主题，按创建时间排序
     * @return 主题数据，包含主题id - id、编码 - number、名称 - name、版本 - version、
     * 图片 - thumbnail、颜色 - color、背景 - background、内容 - content、是否默认 - isdefault
     */
    protected DynamicObject[] getEnableThemeListSort() {
        // Loads every enabled theme with the listed fields, ordered by createtime, for initTheme.
        QFilter[] themeFilters = new QFilter[]{new QFilter(ENABLE, "=", "1")};
        return BusinessDataServiceHelper.load("bas_uitheme", "id," + NUMBER + ", name, version,thumbnail,color,background,"+CONTENT+","+ISDEFAULT, themeFilters, "createtime");
    }

    /**
     * Wraps the batch lookup for a single id. Returns null when the service returns nothing or has
     * no entry for this user.
     */
    private Integer getType(Long userId) {
        List<Long> userIds = new ArrayList<>();
        userIds.add(userId);
        Map<Long, Integer> types = UserServiceHelper.getUserBaseTypeByIds(userIds);
        if (types != null && types.size() > 0) {
            return types.get(userId);
        }
        return null;
    }

    private void bizRoleDisplay() {

        // The parameter is read from cache. A missing value, or one that Boolean.parseBoolean does
        // not read as true (case-insensitive), hides the role panel.
        Map<String, Object> paramMap = BaseAppParameterServiceHelper.getParameterFromCache();

        Object isEnableSingleBizRole = paramMap.get("isenablesinglebizrole");
        if (isEnableSingleBizRole == null || !Boolean.parseBoolean(isEnableSingleBizRole.toString())) {
            getView().setVisible(Boolean.FALSE, "flexpanelap113");
        }
    }

    /**
     * Returns a random enabled proverb for the current time of day, or null when proverbs are
     * hidden or none match. A failure to read hide_proverbs is only logged and treated as not
     * hidden.
     */
    private String genProverbs() {
        Object tabKey = null;
        try {
            tabKey = SystemParamServiceHelper.getPublicParameter("hide_proverbs");
        } catch (Exception e) {
            logger.info("SystemParamServiceHelper.getPublicParamete:", e);
        }
        if (tabKey instanceof Boolean && (Boolean) tabKey) {
            return null;
        }
        SecureRandom r = new SecureRandom();

        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);

        String number;
        // Hour buckets: 6 to 11 morning, exactly 12 noon, 13 to 17 afternoon, everything else
        // night. Example: 14 gives "afternoon", 5 gives "night".
        if (hour >= 6 && hour < 12) {
            // 6 <= hour < 12 早晨
            number = "morning";
        } else if (hour == 12) {
            // 12 = hour 中午
            number = "noon";
        } else if (hour >= 13 && hour < 18) {
            // 13 <= hour < 18 下午
            number = "afternoon";
        } else {
            // 18 <= hour || hour < 6 晚上
            number = "night";
        }
        QFilter f = new QFilter(GROUP_NUMBER, "=", number);
        QFilter f1 = new QFilter(ENABLE, "=", "1");
        QFilter[] filters = new QFilter[] { f, f1 };

        ORM orm = ORM.create();
        // Multi-language loading makes the description come back in its localized form.
        orm.hint().setLoadMultiLang(true);
        DynamicObjectCollection provObj = orm.query(ENTITY_ID_PROVERBS, "id,description", filters);

        if (CollectionUtils.isEmpty(provObj)) return null;

        String[] proverbs = new String[provObj.size()];
        for (int i = 0; i < provObj.size(); i++) {
            proverbs[i] = provObj.get(i).getString(DESCRIPTION);
        }

        // With a single match no random draw is made; otherwise SecureRandom picks an index below
        // the match count.
        if (proverbs.length == 1) {
            return proverbs[0];
        } else {
            return proverbs[r.nextInt(proverbs.length)];
        }
    }

    private void initOrg(long userId) {

        // 组织加载
        boolean isSingOrg = OrgUnitServiceHelper.getOrgmanageMode() == 1;
        if (isSingOrg) {// 使用单组织管理模式
            getView().setVisible(Boolean.FALSE, "flexpanelap111");
            return;
        }

        // 根据系统参数配置，进行用户登录组织初始化
        Long newOrgId = UserHasPermOrgCache.processChangeLoginOrg(String.valueOf(userId),null);
        if(newOrgId !=null && !newOrgId.equals(0l)){
            DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(newOrgId, "bos_org", "name");
            if (orgObj!=null){
                getModel().setValue("org",orgObj.getLocaleString("name"));
                getPageCache().put("org", orgObj.getPkValue().toString());
            }
            return;
        }

        // Fallback: ask resetHasPermLoginOrg with the current login org, and keep the current org
        // when that returns null and the current id is non-zero. Example: current 0 and reset null
        // leaves org blank in both model and page cache.
        long curLoginOrgId = RequestContext.get().getOrgId();
        newOrgId = UserHasPermOrgCache.resetHasPermLoginOrg(userId, curLoginOrgId);
        if(newOrgId == null && curLoginOrgId != 0l) {
            newOrgId = curLoginOrgId;
        }
        if(newOrgId != null && !newOrgId.equals(0l)) {
            DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(newOrgId, "bos_org", "name");
            if (orgObj != null) {
                getModel().setValue("org", orgObj.getLocaleString("name"));
                getPageCache().put("org", orgObj.getPkValue().toString());
            }
        } else {
            getModel().setValue("org","");
            getPageCache().put("org", "");
        }
    }

    private void initBusPartner(Integer type) {
        // Switching stays disabled unless the public parameter reads as true. A failed parameter
        // read is logged and also counts as disabled.
        boolean enableSwitchBizPartner = false;
        try {
            SystemParamService systemParamService = ServiceFactory.getService(SystemParamService.class);
            Object enable_switch_bizpartner = systemParamService.loadPublicParameterFromCache("enable_switch_bizpartner");
            if (enable_switch_bizpartner != null && Boolean.parseBoolean(enable_switch_bizpartner.toString())) {
                enableSwitchBizPartner = true;
            }
        } catch (Exception e) {
            logger.info(e.getMessage(), e);
        }
        // The type is compared in its string form, so a null type becomes "null" and does not hide
        // the panel. Type 100 always hides it.
        if (!enableSwitchBizPartner || "100".equals(String.valueOf(type))) {
            getView().setVisible(Boolean.FALSE, "flexpanelbuspartner");
        } else {
            // The name is shown only when non-blank, so an unknown partner leaves the field as it
            // was.
            String name = PortalUserUtils.getBusPartnerName(RequestContext.get().getBizPartnerId());
            if (StringUtils.isNotBlank(name)) {
                getModel().setValue("buspartner", name);
            }
        }
    }

    private String getAccountName() {
        // An account that cannot be found shows an empty tenant name rather than null.
        Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());
        if (account != null) {
            return account.getAccountName();
        } else {
            return "";
        }
    }

    @Override
    public void click(EventObject evt) {
        // One handler for every registered control, dispatched on the control key; sources that
        // are not a Control are ignored.
        if (evt.getSource() instanceof Control) {
            Control c = (Control) evt.getSource();
            String key = c.getKey();
            switch (key) {
                case BTN_SETTING:
                    // 显示当前用户个人设置表单
                    showPersonInformationFrom();
                    // 新UI 跟 老UI 的设置 按钮 的处理不一样
                    if (isNewPortal()) {
                        // In the new layout the personal center closes after the settings form
                        // opens; the old layout leaves it open.
                        closePersonalCenter();
                    }
                    break;
                case BTN_ABOUT:
                    showAboutForm();
                    if (isNewPortal()) {
                        closePersonalCenter();
                    }
                    break;
                case BTN_LOGINOUT:
                    // 注销
                    loginout();
                    break;
                case BTN_NEWPORTAL:
                    // 切换新门户
                    switchPortal(true);
                    break;
                case BTN_OLDPORTAL:
                    // 切换老门户
                    switchPortal(false);
                    break;
                case SVG_SWITCH_TENANT:
                    // 显示切换租户页面
                    showSwitchTenant();
                    break;
                case SVG_SWITCH_ORG:
                    // 显示组织切换页面
                    showSwitchOrg();
                    break;
                case SVG_SWITCH_BUSPARTNER:
                    // 显示商务伙伴切换页面
                    showSwitchBusPartner();
                    break;
                case SVG_SWITCH_BIZROLE:
                    // 显示业务角色切换页面
                    showSwitchBizRole();
                    break;
                case LABEL_NOTIFYMORE:
                case LABEL_NOTIFY_TITLE:
                    // 显示通知弹出页面
                    showTaskForm(0L,1);
                    break;
                case LABEL_MSGMORE:
                case LABEL_MSG_TITLE:
                    // 显示消息弹出页面
                    showTaskForm(0L,2);
                    break;
                case SERVICE_PANEL:
                case BTN_USERCENTER:
                    // Both the service panel and the user-center button only show this message
                    // with an OK box; no form opens.
                    getView().showConfirm(
                            ResManager.loadKDString("无法登录用户中心，请联系管理员。", "PersonalSettingPlugin_2", BOS_PORTAL_PLUGIN),
                            MessageBoxOptions.OK);
                    break;
                case BLANK_PANEL:
                    // Asks the client to close the personal-info slide bill identified by
                    // BILL_PERSONAL_INFO_ID.
                    getView().executeClientCommand(CLIENT_COMMAND_BILL_CLOSE,
                            new Object[] { BILL_PERSONAL_INFO_ID });
                    break;
                default:
                    break;
            }
        }
    }

    // 关闭个人中心 弹框
    private void closePersonalCenter() {
        // Hides the personal-center slide bill through a client action; the form id must match the
        // one the portal opened.
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        Map<String, Object> o1 = new HashMap<String, Object>(1);
        o1.put("formId", "bos_portal_personalcenter");
        o1.put("show", Boolean.FALSE);
        proxy.addAction("showSlideBill", o1);
    }

    /**
     * 设置控件的tiptitle信息
     */
    private void setToolTips(){
        // Called only for the new layout. Each control's hover title is set to a localized string
        // through updateControlMetadata.
        Map<String,Object> settingMap=new HashMap<>();
        settingMap.put("title",ResManager.loadKDString("设置","PersonalSettingNewPlugin_0",BOS_PORTAL_PLUGIN));
        this.getView().updateControlMetadata("btn_setting",settingMap);

        Map<String,Object> logoutMap=new HashMap<>();
        logoutMap.put("title",ResManager.loadKDString("退出","PersonalSettingNewPlugin_1",BOS_PORTAL_PLUGIN));
        this.getView().updateControlMetadata("btn_loginout",logoutMap);

        Map<String,Object> langMap=new HashMap<>();
        langMap.put("title",ResManager.loadKDString("切换语言","PersonalSettingNewPlugin_2",BOS_PORTAL_PLUGIN));
        this.getView().updateControlMetadata("langcustomcontrol",langMap);

        Map<String,Object> orgMap=new HashMap<>();
        orgMap.put("title",ResManager.loadKDString("切换组织","PersonalSettingNewPlugin_4",BOS_PORTAL_PLUGIN));
        this.getView().updateControlMetadata("svg_switchorg",orgMap);

        Map<String,Object> buspartnerMap=new HashMap<>();
        buspartnerMap.put("title",ResManager.loadKDString("切换商务伙伴","PersonalSettingNewPlugin_5",BOS_PORTAL_PLUGIN));
        this.getView().updateControlMetadata("svg_switchbuspartner",buspartnerMap);

    }




    @Override
    public void entryRowClick(RowClickEvent evt) {
        // The grid is identified by entry key; anything other than the notification grid is
        // treated as the message grid. A row with no data yields id 0, so the center opens on the
        // right tab with nothing targeted.
        CardEntry cardEntry = (CardEntry) evt.getSource();
        if (NOTIFY_ENTITY.equals(cardEntry.getEntryKey())) {// 点击通知分录
            // 显示通知页面
            DynamicObject taskObj = (DynamicObject) this.getModel().getEntryRowEntity(NOTIFY_ENTITY, evt.getRow());
            long taskId = 0L;
            if (taskObj != null) {
                taskId = taskObj.getLong("taskid");
            }
            showTaskForm(taskId,1);
        } else {// 点击消息分录
            // 显示消息页面
            DynamicObject msgObj = (DynamicObject) this.getModel().getEntryRowEntity(MSG_ENTITY, evt.getRow());
            long messageId = 0L;
            if (msgObj != null) {
                messageId = msgObj.getLong("messageid");
            }
            showTaskForm(messageId,2);
        }
    }

    /**
     * showPersonInformationFrom，显示个人信息表单
     */
    private void showPersonInformationFrom() {
        // Passes the cached main department and login org to the settings form. Keys never cached,
        // for example when the user lookup failed, are passed as null. The "personInfo" action id
        // routes the result to updateUserImage.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_personalsettings");
        // 全局弹窗
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("orgName", getPageCache().get("mainOrgName"));
        parameter.setCustomParam("org", getPageCache().get("org"));
        parameter.setCustomParam("mainOrg", getPageCache().get("mainOrg"));
        // 设置返回监听
        CloseCallBack closeCallBack = new CloseCallBack(this, "personInfo");
        parameter.setCloseCallBack(closeCallBack);
        getView().showForm(parameter);
    }

    /**
     * showAboutForm，显示关于页面
     */
    private void showAboutForm(){
        // Modal about page without title bar or close button, so the page itself must offer a way
        // to close.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_portal_about_new");
        // 全局弹窗
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 全局弹窗时，去掉标题栏
        parameter.setShowTitle(false);
        parameter.setShowClose(false);
        getView().showForm(parameter);
    }

    /**
     * loginOut，注销。跳转到登录页面
     */
    private void loginout(){
        // Navigates the client to the relative logout URL in the same window. When the context has
        // a language it is appended, for example auth/logout.do?language=zh_CN.
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        Map<String,String> mpURL = new HashMap<>();
        String logoutUrl = "auth/logout.do";
        if(RequestContext.get() != null && RequestContext.get().getLang() != null) {
            logoutUrl = logoutUrl+"?language="+RequestContext.get().getLang().name();
        }
        mpURL.put("url",logoutUrl );
        mpURL.put("openStyle", "0");
        proxy.addAction("openUrl",mpURL );
    }

    /**
     * 切换门户
     */
    private void switchPortal(boolean isNewPortal) {
        // true switches to the new portal and false to the old one; the refresh itself is done by
        // NewPortalUtils.
        NewPortalUtils.refreshPortal(this.getView(), isNewPortal);
    }

    // 显示切换租户页面
    private void showSwitchTenant() {
        // The tenant picker's result map is read in closedCallBack, where its "name" becomes the
        // shown tenant.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pc_main_switchtenant");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "svg_switchtenant");
        parameter.setCloseCallBack(closeCallBack);
        getView().showForm(parameter);
    }

    // 显示商务伙伴切换页面
    private void showSwitchBusPartner() {
        // The list is limited to the user's own business partners, and the same id list decides
        // whether the current partner is preselected.
        ListShowParameter parameter = ShowFormHelper.createShowListForm("bd_bizpartner", false, 0, true);
        parameter.setFormId("pc_main_switchpartner");
        parameter.setCaption(ResManager.loadKDString("切换商务伙伴", "PersonalSettingPlugin_18", BOS_PORTAL_PLUGIN));
        CloseCallBack closeCallBack = new CloseCallBack(this, "svg_switchbuspartner");
        parameter.setCloseCallBack(closeCallBack);
        long lUserId = RequestContext.get().getCurrUserId();
        List<Long> ids = UserServiceHelper.getBizPartnerByUserId(lUserId);
        setSwitchBusPartnerFilters(parameter, ids);
        setSelectedBusPartner(parameter, ids);
        getView().showForm(parameter);
    }

    // 显示组织切换页面
    private void showSwitchOrg() {
        // The list shows only orgs the user has permission for; the result goes to switchOrg
        // through closedCallBack.
        ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_org", false, 0, true);
        parameter.setFormId("pc_main_switchorg");
        parameter.setCaption(ResManager.loadKDString("切换组织", "PersonalSettingPlugin_20", BOS_PORTAL_PLUGIN));
        CloseCallBack closeCallBack = new CloseCallBack(this, SVG_SWITCH_ORG);
        parameter.setCloseCallBack(closeCallBack);
        setSwitchOrgFilters(parameter);
        setSelectedOrg(parameter);
        getView().showForm(parameter);
    }

    // 显示业务角色切换页面
    private void showSwitchBizRole() {
        // Lists only the roles the user holds and preselects the cached selected role when it can
        // be loaded.
        ListShowParameter parameter = ShowFormHelper.createShowListForm(PERM_BUSIROLE, false, 0, true);
        parameter.setFormId("perm_switchbizrole");
        parameter.setCaption(ResManager.loadKDString("切换业务角色", PERSONAL_SETTING_PLUGIN_6, BOS_PORTAL_PLUGIN));
        CloseCallBack closeCallBack = new CloseCallBack(this, "svg_switchbizrole");
        parameter.setCloseCallBack(closeCallBack);
        setSwitchBizRoleFilters(parameter);
        setSelectedBizRole(parameter);
        getView().showForm(parameter);
    }

    // 为组织列表准备数据过滤条件
    private void setSwitchOrgFilters(ListShowParameter parameter) {
        // Filters the org list to the ids returned by getUserHasPermOrgs and to structure view 15.
        // Both filters are appended to the list's existing filter list.
        List<QFilter> qFilters = parameter.getListFilterParameter().getQFilters();

        long lUserId = RequestContext.get().getCurrUserId();
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getUserHasPermOrgs(lUserId, true);
        QFilter orgFilter = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
        qFilters.add(orgFilter);

        ArrayList<Long> list = new ArrayList<>(2);
        list.add(15L);
        QFilter viewFilter = new QFilter("structure.view", "in", list);
        qFilters.add(viewFilter);

    }

    // 为商务伙伴列表准备数据过滤条件
    private void setSwitchBusPartnerFilters(ListShowParameter parameter, List<Long> ids) {
        // Restricts the partner list to the given ids.
        List<QFilter> qFilters = parameter.getListFilterParameter().getQFilters();
        QFilter filter = new QFilter("id", "in", ids);
        qFilters.add(filter);
    }

    // 为业务角色列表准备数据过滤条件
    private void setSwitchBizRoleFilters(ListShowParameter parameter) {
        List<QFilter> qFilters = parameter.getListFilterParameter().getQFilters();

        long userId = RequestContext.get().getCurrUserId();
        // Candidate roles come from the user's role cache, the same cache that holds the selected
        // role.
        QFilter bizRoleFilter = new QFilter("id", "in", UserBizRoleCache.getUserBizRoles(userId));
        qFilters.add(bizRoleFilter);
    }

    // 设置组织表单被选中的节点
    private void setSelectedOrg(ListShowParameter parameter) {
        // An org id of 0 means no current login org, so no row is preselected.
        long orgId = RequestContext.get().getOrgId();
        if (orgId == 0L) {
            return;
        }
        // The current org is looked up among structure views 15 and 1. When nothing matches, the
        // list opens with no preselected row.
        QFilter orgFilter = new QFilter("id", "=", orgId);

        List<Long> list = new ArrayList<>(2);
        list.add(15L);
        list.add(1L);
        QFilter viewFilter = new QFilter("structure.view", "in", list);
        QFilter[] filters = { viewFilter, orgFilter };

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", filters);
        if (dynamicObject == null) {
            return;
        }

        // 设置上次选中的行
        parameter.setSelectedRow(dynamicObject.getPkValue());
    }

    // 设置商务伙伴表单被选中的节点
    private void setSelectedBusPartner(ListShowParameter parameter, List<Long> ids) {

        Long busPartnerId = RequestContext.get().getBizPartnerId();

        // Logs the context partner id to help trace why a row was or was not preselected.
        logger.info("上下文商务伙伴id：" + busPartnerId);

        // Preselects only a partner present in the filtered list, so a null or unlisted id leaves
        // the selection empty.
        if (busPartnerId == null || !ids.contains(busPartnerId)) {
            return;
        } else {
            // 设置上次选中的行
            parameter.setSelectedRow(busPartnerId);
        }

    }

    private void setSelectedBizRole(ListShowParameter parameter) {

        // An empty cached selection is reset to null and nothing is preselected. Otherwise the
        // role is loaded by id and its primary key becomes the selected row.
        long userId = RequestContext.get().getCurrUserId();
        String selBizRole = UserBizRoleCache.getSelBizRole(userId);
        if ("".equals(selBizRole)) {
            UserBizRoleCache.setSelBizRole(userId, null);
            return;
        }

        QFilter[] filters = { new QFilter("id", "=", Long.parseLong(selBizRole)) };
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("perm_busirole", "bizrole",
                filters);
        if (dynamicObject == null) {
            return;
        }
        parameter.setSelectedRow(dynamicObject.getPkValue());
    }

    /**
     * Keeps the page-cache flag in step with the panel: "1" when shown, "0" when hidden.
     */
    @Deprecated
    public void showSwitchThemePanel(boolean isVisible) {
        getView().setVisible(isVisible, new String[] { "switchthemepanel" });
        getPageCache().put(SWITCHTHEMEPANEL_SHOW, isVisible ? "1" : "0");
    }

    /**
     * First half of the old layout's lazy load. Both loading images get the spinner, content and
     * empty panels are hidden, loading panels shown, and "showAllMsg" is registered, so the
     * queries run in a later round trip handled by clientCallBack.
     */
    private void showAllMsg(){
        Image image = this.getControl(KEY_MARK_IMAGE);
        image.setUrl(LOADING_IMAGE_URL);
        Image icon = this.getControl(KEY_MSG_IMAGE);
        icon.setUrl(LOADING_IMAGE_URL);

        getView().setVisible(Boolean.FALSE,new String[] {"taskflexpanelap","markpanel","msgflexpanelap",NOMSG_PANEL});
        getView().setVisible(Boolean.TRUE,new String[] {KEY_MARK_LOADING_PANEL,KEY_MSG_LOADING_PANEL});

        getView().addClientCallBack("showAllMsg");
    }

    /**
     * showNotification，获取待处理任务通知并显示
     */
    private void showNotification() {
        // The spinner is hidden first, so exactly one of the grid or the empty "markpanel" shows
        // afterwards. Up to DEFAULT_COUNT to-do tasks are requested for the current user.
        getView().setVisible(Boolean.FALSE, KEY_MARK_LOADING_PANEL);
        Long userId = RequestContext.get().getCurrUserId();
        List<Map<String, Object>> notifyList = ServiceFactory.getService(IMessageCenterService.class)
                .getToHandleTasksMessage(userId, DEFAULT_COUNT);
        if(notifyList != null && !notifyList.isEmpty()) {
        // 并显示通知分录，显示标题和通知内容
            getView().setVisible(Boolean.TRUE, "taskflexpanelap");
            getView().setVisible(Boolean.FALSE, "markpanel");
            // Old rows are deleted before the batch insert, so repeated loads replace the grid
            // instead of appending.
            clearOldNotify(NOTIFY_ENTITY);
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            // Rows are written between beginInit and endInit as one batch, and updateView then
            // sends the grid to the client.
            model.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField("taskid");
            vs.addField("notifytitle");
            vs.addField("notification");
            vs.addField("notifydate");
            for(Map<String, Object> notifyMap : notifyList) {
                // String.valueOf turns missing content into the text "null" rather than failing.
                String notification = String.valueOf(notifyMap.get("content"));
                notification = replaceHtmlLabel(notification);
                // 带了审批状态，把审批状态合并到notification
                Object handlestate = notifyMap.get("handlestate");
                // The handling state is appended after a space. Example: content "Approve
                // order<br/>Details" with state "Pending" shows "Approve order... Pending".
                if(handlestate != null) {
                    notification = notification + " "+handlestate;
                }
                Object notifydate = notifyMap.get("time");

                // Date values become display text through TaskAndMsgUtil; any other value is
                // stored unchanged.
                if (notifydate instanceof Date) {
                    notifydate = TaskAndMsgUtil.caculateTime((Date) notifydate);
                }
                // Values must follow the addField order: taskid, notifytitle, notification,
                // notifydate.
                vs.addRow(new Object[]{notifyMap.get("id"), notifyMap.get("title"), notification, notifydate});
            }
            model.batchCreateNewEntryRow(NOTIFY_ENTITY, vs);
            model.endInit();
            this.getView().updateView(NOTIFY_ENTITY);
        }else {
            getView().setVisible(Boolean.FALSE, "taskflexpanelap");
            getView().setVisible(Boolean.TRUE, "markpanel");
        }
    }

    /**
     * 替换内容中含有&lt;br/&gt;标签
     * 获取标签前的数据，添加"..."追加显示，
     * 若&lt;br/&gt;标签为第一个标签，递归继续处理
     *
     * @param content 原始内容
     * @return 处理后内容
     */
    private String replaceHtmlLabel(String content) {
        // Keeps only the first non-empty line. Leading <br/> tags are stripped recursively, and
        // text before the next tag gets "..." appended. Examples: "a<br/>b" gives "a...",
        // "<br/><br/>x<br/>y" gives "x...", text with no tag is returned unchanged, and "<br/>"
        // alone ends as "".
        int labelIndex = content.indexOf(HTML_NEWLINE_LABEL);
        // 没找到标签，返回源字符串
        if (-1 == labelIndex) {
            return content;
        }
        // 开头为&lt;br/&gt;, 跳过继续处理
        else if (0 == labelIndex) {
            return replaceHtmlLabel(content.substring(HTML_NEWLINE_LABEL.length()));
        }
        // 返回&lt;br/&gt;之前的内容并追加省略号
        else {
            return StringUtils.substringBefore(content,HTML_NEWLINE_LABEL)+HTML_MORE_LABEL;
        }
    }

    /**
     * Mirror of showNotification for unread messages. The user id is passed as a string, the date
     * comes from "createdate", and the empty state is NOMSG_PANEL.
     */
    private void showMessage() {
        getView().setVisible(Boolean.FALSE, KEY_MSG_LOADING_PANEL);
        String userId = RequestContext.get().getCurrUserId() + "";
        List<Map<String, Object>> messageList = ServiceFactory.getService(IMessageCenterService.class)
                .getUnReadMessage(userId, DEFAULT_COUNT);
        // 显示消息分录，显示标题和消息内容
        if (messageList != null && !messageList.isEmpty()) {
            getView().setVisible(Boolean.TRUE, "msgflexpanelap");
            getView().setVisible(Boolean.FALSE, NOMSG_PANEL);
            clearOldNotify(MSG_ENTITY);
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            model.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField("messageid");
            vs.addField("msgtitle");
            vs.addField("message");
            vs.addField("msgdate");
            for (Map<String, Object> messageMap : messageList) {
                String notification = String.valueOf(messageMap.get("content"));
                notification = replaceHtmlLabel(notification);
                // 带了审批状态，把审批状态合并到notification
                Object handlestate = messageMap.get("handlestate");
                if(handlestate != null) {
                    notification = notification + " "+handlestate;
                }
                Object notifydate = messageMap.get("createdate");

                if (notifydate instanceof Date) {
                    notifydate = TaskAndMsgUtil.caculateTime((Date) notifydate);
                }
                // Values follow the addField order: messageid, msgtitle, message, msgdate.
                vs.addRow(new Object[]{messageMap.get("id"), messageMap.get("title"), notification, notifydate});
            }
            model.batchCreateNewEntryRow(MSG_ENTITY, vs);
            model.endInit();
            this.getView().updateView(MSG_ENTITY);
        } else {
            getView().setVisible(Boolean.FALSE, "msgflexpanelap");
            getView().setVisible(Boolean.TRUE, NOMSG_PANEL);
        }
    }

    private void clearOldNotify(String entryentityName){
        // Removes every row of the given entry so the next batch insert starts empty.
        this.getModel().deleteEntryData(entryentityName);
    }

    /**
     * showTaskForm，打开消息中心
     */
    private void showTaskForm(long id,int personCenterOpenType) {
        // Without a main view, the message center opens through a URL hash, and the id and tab
        // type are not passed.
        if (this.getView().getMainView() == null) {// 没有菜单的情况不支持跳转动态表单页
            getView().openUrl("#/dform?formId=" + WF_TASKCENTERHOME);
            return;
        }
        // With a main view, the slide bill is closed first, and the wftask app then opens with
        // tabType choosing notifications (1) or messages (2) and messageId targeting a row, where
        // 0 targets none.
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        Map<String, Object> paramMap=new HashMap<String, Object>();
        paramMap.put("close", Boolean.TRUE);
        proxy.addAction("showSlideBill", paramMap);

        Map<String,Object> map = new HashMap<>();
        // 寻址到消息中心入口
        map.put("view",getView());
        map.put("appmainnumber",WF_TASKCENTERHOME);
        map.put("appname", AppMetadataCache.getAppInfo("wftask").getName());

        // 自定义参数
        Map<String, Object> customparameters =  new HashMap<>(2);
        // 通过tabType标志,定位到消息/通知
        customparameters.put("tabType", personCenterOpenType);
        // 定位到指定消息
        customparameters.put("messageId", id);

        map.put("customparameters", customparameters);
        OpenPageUtils.openApp("wftask",null,map,getView());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Results from every picker and the settings form arrive here. Null return data means the
        // picker closed without a choice, and non-Map data is ignored.
        String key = evt.getActionId();
        Object returnData = evt.getReturnData();

        if (returnData == null) {
            return;
        }

        if (returnData instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) returnData;
            switch (key) {
                case SVG_SWITCH_TENANT:
                    // The tenant picker returns only a display name here; only the model field
                    // changes.
                    getModel().setValue("account", map.get("name"));
                    break;
                case SVG_SWITCH_ORG:
                    switchOrg(map);
                    break;
                case SVG_SWITCH_BUSPARTNER:
                    switchBusPartner(map);
                    break;
                case SVG_SWITCH_BIZROLE:
                    switchBizRole(map);
                    break;
                case "personInfo":
                    updateUserImage(map);
                    break;
                default:
                    break;
            }
        }
    }

    private void updateUserImage(Map<String, Object> map){
        // Without a returned image the current avatar path is recomputed; otherwise the returned
        // value is turned into a full URL. The panel icon and up to three icons on the main view
        // are updated, and sendFormAction pushes the main view's changes to the client.
        Object userImage = map.get("userImage");

        String image;

        if (userImage == null) {
            image=ImageUtil.getCurrentUserAvatarPath(true);
        }else {
            image=ImageUtil.getFullImageUrl(userImage.toString());
        }

        // 更新头像
        Image icon = this.getControl("icon");
        icon.setUrl(image);
        getView().updateView("icon");
        IFormView mainView = getView().getMainView();
        updateIconImage(mainView,image,"usericon");
        updateIconImage(mainView,image,"newusericon");
        updateIconImage(mainView,image,"usericonbrandup");
        getView().sendFormAction(mainView);
    }

    /**
     * 更新个人信息，为个人设置的头像
     * @param formView 门户界面视图
     * @param image 头像等信息
     * @param icon 控件
     */
    private void updateIconImage(IFormView formView,String image,String icon){
        // Controls absent from the main view are skipped, so any of the three icon keys may be
        // missing.
        Image usericon = (Image) formView.getControl(icon);
        if (usericon != null){
            usericon.setUrl(image);
            formView.updateView(icon);
        }
    }

    private void switchOrg(Map<String, Object> returnData) {
        // The map must carry a long "orgId" and a boolean "setDefault"; a missing key fails on
        // unboxing. When setDefault is set the org becomes the stored default, and in every case
        // it becomes the current org.
        long orgId = (long) returnData.get("orgId");
        boolean setDefault = (boolean) returnData.get("setDefault");
        if (setDefault) {
            UserServiceHelper.setUserDefaultOrg(RequestContext.get().getCurrUserId(), orgId);
        }
        UserServiceHelper.switchUserDefaultOrg(orgId);
        // 更新组织界面
        getModel().setValue("org", returnData.get("orgName"));
        // Keeps the page-cache org in step with the model, so the settings form receives the new
        // org.
        getPageCache().put("org", orgId+"");
    }

    private void switchBusPartner(Map<String, Object> returnData) {
        // With setDefault, the default record and the session are updated together, and any
        // failure shows a message and returns before the UI changes. Without it, only the
        // session's bizPartnerId is changed. Both paths end with an f5Refresh client action.
        long busPartnerId = (long) returnData.get("busPartnerId");
        boolean setDefault = (boolean) returnData.get("setDefault");
        if (setDefault) {
            try {
                setUserDefaultBusPartner(RequestContext.get().getCurrUserId(), busPartnerId);
            } catch (Exception exception) {
                logger.info("切换商务伙伴并设为默认失败，原因：", exception.getMessage());
                this.getView().showMessage(ResManager.loadKDString("切换商务伙伴失败。", "PersonalSettingPlugin_19", BOS_PORTAL_PLUGIN));
                return;
            }
        } else {
            SessionManager.editSessionValue(RequestContext.get().getGlobalSessionId(), "bizPartnerId",
                    String.valueOf(busPartnerId));
        }
        // 更新商务伙伴界面
        getModel().setValue("buspartner", returnData.get("busPartnerName"));
        // 刷新页面
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        proxy.addAction("f5Refresh", null);

    }

    private void setUserDefaultBusPartner(long userID, long defaultId) throws Exception {
        // Reuses the user's existing default record or creates a bas_userdefaultorg record for the
        // user, then sets the business partner on it.
        DynamicObject defaultBusPartnerObj = PortalUserUtils.loadUserDefaultBusPartner(userID);
        if (defaultBusPartnerObj == null) {
            defaultBusPartnerObj = BusinessDataServiceHelper.newDynamicObject("bas_userdefaultorg");
            defaultBusPartnerObj.set("user", userID);
        }
        defaultBusPartnerObj.set("bizpartner", defaultId);
        DynamicObject[] dataEntities = { defaultBusPartnerObj };
        // The save runs inside a required transaction, and the session is edited only after the
        // save succeeds. Any exception marks the transaction for rollback and is rethrown, so
        // switchBusPartner reports the failure.
        try (TXHandle h = TX.beginRequired()) {
            try {
                SaveServiceHelper.save(dataEntities);
                SessionManager.editSessionValue(RequestContext.get().getGlobalSessionId(), "bizPartnerId",
                        String.valueOf(defaultId));
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }
    }

    private void initLang() {
        // Builds one item per enabled language with id, localized text and isSelected. The flag is
        // true only when the number equals the current language name exactly. Example: current
        // zh_CN with enabled [zh_CN, en_US] marks only the first item.
        List<EnabledLang> enabledLangs = InteServiceHelper.getEnabledLang();
        CustomControl customControl = this.getControl("langcustomcontrol");
        List<Map<String, Object>> items = new ArrayList<>(enabledLangs.size());
        String selectNum = RequestContext.get().getLang().name();
        for (EnabledLang enabledLang : enabledLangs) {
            Map<String, Object> map = new HashMap<>(16);
            String number = enabledLang.getNumber();
            LocaleString name = new LocaleString(enabledLang.getName());

            map.put("id", number);
            map.put("text", name);

            boolean isSelect = false;
            if (selectNum != null && selectNum.equals(number)) {
                isSelect = true;
            }

            map.put("isSelected", isSelect);

            items.add(map);
        }
        customControl.setData(items);
    }

    private void switchBizRole(Map<String, Object> returnData){
        // Only the shown role name changes here. A missing or null "bizRoleId" leaves the field
        // unchanged.
        Long bizRoleId  = (Long)returnData.get("bizRoleId");
        if(bizRoleId != null){
            DynamicObject bizRole = BusinessDataServiceHelper.loadSingle(bizRoleId, "perm_busirole");
            String bizRoleName = bizRole.get("name").toString();
            getModel().setValue("bizrole",bizRoleName);
        }
    }

}
