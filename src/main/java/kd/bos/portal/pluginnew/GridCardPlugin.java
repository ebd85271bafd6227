/*
 * Base plugin for portal cards. It reads its own configuration from the parent page cache, where
 * "cache_allCardConfig" holds a JSON map from card id to that card's JSON config. After filtering
 * by the Base64-serialized permission info also kept in the parent cache, it passes the config to
 * refreshCard, which subclasses extend. Before binding, it sets the title label from a
 * multi-language map-entry string and converts older plain-text titles. In design mode an
 * edit-title button opens a caption form, and its result updates the label, the page cache and the
 * parent cache. It can also copy the super admin's layout and card configs to a user who has none.
 */
package kd.bos.portal.pluginnew;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.service.PortalSchemeService;
import kd.bos.portal.service.dto.CardResult;
import kd.bos.portal.service.factory.PortalSchemeServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 业务卡片基础类。其他卡片一般继承该类。
 * 本类用于显示卡片的公共信息，目前为卡片标题。
 */
@SdkPublic
public class GridCardPlugin extends AbstractFormPlugin {
    /** 配置中卡片标题的键 */
    public final static String CONFIGKEY_CARDTITLE = "cardtitle";

    /**
     * 页面缓存中卡片标题多语言串的键
     */
    public static final String PGCACHE_CARDTITLE_MAPENTRY = "cardTitleMapEntry";

    /** 标题控件 */
    public static final String LBL_CARD_TITLE = "title";
    /**
     * Map-entry form of the default title, used when the page cache holds no title string.
     * Subclasses may assign it.
     */
    protected String TITLE_MAPENTRYSTR_DEFAULT = "";
    /**
     * Plain default title shown when the card config has no title.
     */
    protected String TITLE_DEFAULT = "";

    /** 卡片标题窗口返回后closecallback方法的actionId参数 */
    public static final String CLSBCK_MODIFYCARDCAPTION = "ModifyCardCaption";

    /** 卡片默认标题，子类可赋值 */
    protected LocaleString lstrDefaultTitle = null;

    /**
     * Key of the edit-title control, whose visibility and clicks are handled below.
     */
    public static final String VECTOR_MODIFY_CARDTITLE = "vectorap";

    public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

    /**
     * 配置中卡片类型的键
     */
    public final static String CONFIGKEY_CARDTYPE = "cardType";
    /**
     * Service used to filter this card's config against the permission info.
     */
    private PortalSchemeService portalSchemeService = PortalSchemeServiceFactory.createPortalSchemeService();
    private static Log logger = LogFactory.getLog(GridCardPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * 获取父页面的pageCache，父页面不存在时返回null
     */
    protected IPageCache getParentPageCache() {

        // The parent view is looked up by the parent page id from the show parameter, without
        // loading its plugins.
        IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        if (parentView != null) {
            return (IPageCache) parentView.getService(IPageCache.class);
        }
        return null;
    }

    /**
     * 加载卡片配置并按权限过滤后刷新卡片
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);

        // 获取当前卡片配置
        Map<String, String> cardConfigMap = getAllConfigMap();
        // 按权限过滤卡片配置
        try {
            // If filtering fails, the error is logged and the card is refreshed with whatever
            // config map remains. The map may be null when no card id is set.
            portalSchemeService.filterCardConfig(getAllPermCardInfo(), getCardId(), cardConfigMap);
        } catch (Exception ex) {
            logger.error("filterCardConfig error", ex);
        }
        refreshCard(cardConfigMap);
    }

    private Map<String, CardResult> getAllPermCardInfo() {
        IPageCache parentPageCache = getParentPageCache();
        Map<String, CardResult> allPermCardInfoMap = new HashMap<>();
        if (parentPageCache != null) {
            // A missing parent or an empty string yields an empty map.
            String allPermCardInfoStr = parentPageCache.get("pgCache_permFilterCardInfo");
            if (StringUtils.isNotEmpty(allPermCardInfoStr)) {
                allPermCardInfoMap = (Map) SerializationUtils.deSerializeFromBase64(allPermCardInfoStr);
            }
        }
        return allPermCardInfoMap;
    }

    /**
     * 注册修改标题按钮的点击事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on the edit-title control are handled by click().
        this.addClickListeners(new String[] {VECTOR_MODIFY_CARDTITLE});
    }

    /**
     * 刷新卡片
     */
    protected void refreshCard(Map<String, String> allConfigMap) {

        // 仅在设计模式下显示修改标题按钮
        if (getControl(VECTOR_MODIFY_CARDTITLE) != null) {
            // The base class only toggles this button. Subclasses override refreshCard to render
            // content and can call super.
            getView().setVisible(isDesignMode(), new String[] {VECTOR_MODIFY_CARDTITLE});
        }
    }

    /**
     * 获取卡片id
     */
    public String getCardId() {
        // The card id comes from the open style's custom parameters.
        Map<String, String> custParam = getView().getFormShowParameter().getOpenStyle().getCustParam();
        if (custParam == null) {
            return null;
        }
        return custParam.get("cardId");
    }

    public boolean isDesignMode() {
        Map<String, String> custParam = getView().getFormShowParameter().getOpenStyle().getCustParam();
        if (custParam == null) {
            return false;
        }
        custParam.get("ifDesignMode");
        String strIfDesignMode = custParam.get("ifDesignMode");
        // Only the value "1" means design mode; anything else, including missing, means false.
        if ("1".equals(strIfDesignMode)) {
            return true;
        } else if ("0".equals(strIfDesignMode)) {
            return false;
        }
        return false;
    }

    /**
     * 得到父页面缓存中所有的卡片配置信息
     */
    public Map<String, String> getAllCardConfigMap() {
        IPageCache parentPageCache = getParentPageCache();
        Map<String, String> allCardConfigMap = new HashMap<>();
        if (parentPageCache != null) {
            String allCardConfigStr = parentPageCache.get("cache_allCardConfig");
            if (StringUtils.isNotEmpty(allCardConfigStr)) {
                // Values are themselves JSON strings, one per card id, and are parsed again in
                // getAllConfigMap.
                allCardConfigMap = (Map) SerializationUtils.fromJsonString(allCardConfigStr, Map.class);
            }
        }
        return allCardConfigMap;
    }

    /**
     * 获取该卡片的所有配置信息
     */
    public Map<String, String> getAllConfigMap() {
        String cardId = getCardId();
        // Returns null when there is no card id, but an empty map when the card has no stored
        // entry. Callers such as beforeBindData check both.
        if (StringUtils.isEmpty(cardId)) {
            return null;
        }
        Map<String, String> allCardConfigMap = getAllCardConfigMap();
        Map<String, String> cardConfigMap = new HashMap<>();
        String curCardConfigMap = allCardConfigMap.get(cardId);
        if (StringUtils.isNotEmpty(curCardConfigMap)) {
            cardConfigMap = (Map) SerializationUtils.fromJsonString(curCardConfigMap, Map.class);
        }

        return cardConfigMap;
    }

    /**
     * 将该卡片的配置信息更新到父页面缓存
     */
    public void updateAllConfigMap(Map<String, String> allConfigMap) {
        if (allConfigMap == null) {
            // A null config is stored as an empty JSON object.
            allConfigMap = new HashMap<>();
        }
        String cardId = getCardId();
        Map<String, String> allCardConfigMap = getAllCardConfigMap();
        // Reads the whole parent entry, replaces this card's value and writes it back, so other
        // cards' entries are kept as they are currently cached.
        allCardConfigMap.put(cardId, SerializationUtils.toJsonString(allConfigMap));

        IPageCache parentPageCache = getParentPageCache();
        parentPageCache.put("cache_allCardConfig", SerializationUtils.toJsonString(allCardConfigMap));
        // saveChanges is needed for the put to take effect in the parent cache.
        parentPageCache.saveChanges();
    }

    /**
     * 新用户， 拷贝默认卡片布局
     */
    protected void copyDefaultCardToUser(boolean isMainPage, IFormView view) {
        // 当前用户没有布局时，拷贝超级管理员的布局和卡片配置
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        // A user who already has a layout is left untouched.
        DynamicObject defaultLayout = CardUtils.loadMainPageLayout(userId, isMainPage, view);
        if (defaultLayout != null) {
            return;
        }
        long superAdminId = CardUtils.getSuperAdmin();
        // If the super admin has no layout either, nothing is copied.
        defaultLayout = CardUtils.loadMainPageLayout(superAdminId, isMainPage, view);
        if (defaultLayout == null) {
            return;
        }
        // 新建当前用户的布局
        DynamicObject layoutObj = BusinessDataServiceHelper.newDynamicObject("portal_scheme");
        // 用户
        layoutObj.set("user", userId);
        // Main-page layouts get the fixed main-page type. App pages get the page's own type and
        // are tied to the current app's id.
        if (isMainPage) {
            // 类型
            layoutObj.set("pagetype", CardUtils.PAGETYPE_MAINPAGE);
        } else {
            String appNum = getView().getFormShowParameter().getAppId();
            String appId = AppMetadataCache.getAppInfo(appNum).getId();
            // 非主页使用页面对应的类型
            String pageType = CardUtils.getPageType(view);
            layoutObj.set("pagetype", pageType);
            // 应用
            layoutObj.set("bizapp", appId);
        }
        Long defaultMainPageId = defaultLayout.getLong("id");
        // 布局
        String layoutStr = defaultLayout.getString("layout");
        // The copied layout string passes through replaceBackSlach before it is stored.
        layoutStr = CardUtils.replaceBackSlach(layoutStr);
        layoutObj.set("layout", layoutStr);
        // The layout is saved first so that its primary key exists for the card configs below.
        SaveServiceHelper.save(layoutObj.getDataEntityType(), new Object[] {layoutObj});

        Long layoutId = (Long) layoutObj.getPkValue();

        // 加载参考用户所有卡片配置信息
        DynamicObject[] cardInfos = CardUtils.loadAllMainPageCardConfig(defaultMainPageId);

        DynamicObject newDObj = null;
        List<DynamicObject> newDObjs = new ArrayList<DynamicObject>(cardInfos.length);
        // Each super admin card config is copied with the same card id, type, config and title,
        // but owned by this user and linked to the new layout.
        for (DynamicObject cardInfo : cardInfos) {
            newDObj = BusinessDataServiceHelper.newDynamicObject("bos_mainpagecardconfig");
            newDObj.set("cardid", cardInfo.get("cardid"));
            newDObj.set("user", userId);
            newDObj.set("cardtype", cardInfo.get("cardtype"));
            newDObj.set("config", cardInfo.get("config"));
            newDObj.set("mainpagelayout", layoutId);
            newDObj.set("cardtitle", cardInfo.get("cardtitle"));

            newDObjs.add(newDObj);
        }

        // The copies are saved in one batch, and only when there is at least one.
        if (newDObjs != null && newDObjs.size() > 0) {
            SaveServiceHelper.save(newDObjs.get(0).getDataEntityType(), newDObjs.toArray(new Object[0]));
        }

    }

    protected void showModifyCaptionForm() {
        // Prefers the title string cached for this card and falls back to the default map-entry
        // string.
        String cardTitleMapEntry = this.getPageCache().get(PGCACHE_CARDTITLE_MAPENTRY);
        if (StringUtils.isEmpty(cardTitleMapEntry)) {
            cardTitleMapEntry = this.TITLE_MAPENTRYSTR_DEFAULT;
        }

        CardUtils.showModifyCaptionForm(getView(), this, cardTitleMapEntry);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, String> allConfigMap = getAllConfigMap();

        // Without config, the label keeps its designed text.
        if (allConfigMap == null || allConfigMap.isEmpty()) {
            return;
        }
        // 当前在cache中的为[]格式。
        String cardTitleMapEntryStr = allConfigMap.get(CONFIGKEY_CARDTITLE);
        String cardType = allConfigMap.get(CONFIGKEY_CARDTYPE);
        // The title is stored as a map-entry string and parsed here into a LocaleString.
        LocaleString ls = CardUtils.getLocaleStrFromMapEntryStr(cardTitleMapEntryStr);

        Label lblTitle = this.getControl(LBL_CARD_TITLE);
        // Subclass cards without a title label skip all title handling.
        if (lblTitle == null) {
            return;
        }
        if (ls != null && ls.size() > 0) {
            // Quick-launch cards with no en_US entry get the localized resource text under en_US.
            if ("bos_card_quicklaunch".equals(cardType) && !ls.keySet().contains("en_US")) {
                // 英文环境特殊处理。
                String quickTitle = ResManager.loadKDString("快速发起", "QuickLaunchPlugin_5",
                        "bos-portal-plugin", new Object[0]);
                ls.put("en_US", quickTitle);
            }
            // Takes the title value for the current language.
            String titleStr = ls.getLocaleValue();
            this.getPageCache().put(PGCACHE_CARDTITLE_MAPENTRY, cardTitleMapEntryStr);
            lblTitle.setText(titleStr);
        } else {
            // 旧格式转换为多语言格式
            if (StringUtils.isNotEmpty(cardTitleMapEntryStr) && !"[]".equals(cardTitleMapEntryStr)) {
                // 原格式，可显示卡片标题
                lblTitle.setText(cardTitleMapEntryStr);
                // Converts a plain title to a single zh_CN entry. Example: "Sales" becomes
                // "[zh_CN=Sales]".
                cardTitleMapEntryStr = "[zh_CN=" + cardTitleMapEntryStr + "]";
                allConfigMap.put(CONFIGKEY_CARDTITLE, cardTitleMapEntryStr);
            } else {
                // 显示缺省
                cardTitleMapEntryStr = this.TITLE_MAPENTRYSTR_DEFAULT;
                if (StringUtils.isNotEmpty(this.TITLE_DEFAULT)) {
                    // The default title is applied only when a subclass set a non-empty
                    // TITLE_DEFAULT.
                    lblTitle.setText(this.TITLE_DEFAULT);
                    allConfigMap.put(CONFIGKEY_CARDTITLE, this.TITLE_MAPENTRYSTR_DEFAULT);
                }
            }
            // The page cache gets the converted title, or the default map-entry string when there
            // is none. The converted config is written back to the parent cache, so later loads
            // take the multi-language branch.
            this.getPageCache().put(PGCACHE_CARDTITLE_MAPENTRY, cardTitleMapEntryStr); // 使用转换后或缺省标题
            updateAllConfigMap(allConfigMap);
        }
    }

    /**
     * 卡片标题窗口返回逻辑
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (CLSBCK_MODIFYCARDCAPTION.equals(actionId)) {
            // A null return means the caption form closed without a result; nothing changes.
            if (e.getReturnData() == null) {
                return;
            }
            String titleMapEntryStr = e.getReturnData().toString();

            // The returned value is a map-entry string in the same format as the stored title.
            LocaleString lsTitle = CardUtils.getLocaleStrFromMapEntryStr(titleMapEntryStr);

            Label title = this.getControl(GridCardPlugin.LBL_CARD_TITLE);
            title.setText(lsTitle.getLocaleValue());

            Map<String, String> cardInfo = getAllConfigMap();
            // The new title goes into this card's config, the page cache and, through
            // updateAllConfigMap, the parent cache.
            cardInfo.put(CONFIGKEY_CARDTITLE, titleMapEntryStr);
            this.getPageCache().put(PGCACHE_CARDTITLE_MAPENTRY, titleMapEntryStr);
            updateAllConfigMap(cardInfo);
        }
    }

    @Override
    public void click(EventObject e) {
        super.click(e);

        String key = "";
        // Non-control sources leave the key empty, so they match no control.
        Object source = e.getSource();
        if (source instanceof Control) {
            key = ((Control) source).getKey();
        }

        if (key.equals(VECTOR_MODIFY_CARDTITLE)) {
            showModifyCaptionForm();
        }
    }

}
