/*
 * Runs a portal page made of a grid of cards. For the current user it picks a layout scheme, loads
 * that scheme's layout into the grid control and opens each card as its own form inside the grid.
 * It also lets the user edit the layout in design mode and save, switch, delete or set default
 * schemes. The page cache holds all shared state as strings or JSON: the current scheme id and
 * type, the layout, every card config keyed by card id, the card-to-page map, and the ids of cards
 * marked for deletion. Item clicks enter through itemClick. Some actions run at once; others show
 * a confirm dialog, and the answer comes back through confirmCallBack to editEnd, which saves
 * through CardUtils and shows the cards again. refreshGridContainer must run before cards are
 * shown, because it fills the card config cache that the deferred showAllCardForm client callback
 * reads.
 */
package kd.bos.portal.pluginnew.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.param.CustomParam;
import kd.bos.ext.form.container.GridContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.FloatMenu;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.constant.SchemeType;
import kd.bos.portal.model.CardInfo;
import kd.bos.portal.pluginnew.CardUtils;
import kd.bos.portal.service.PortalMenuService;
import kd.bos.portal.service.PortalSchemeService;
import kd.bos.portal.service.dto.CardResult;
import kd.bos.portal.service.dto.PortalSchemeInfo;
import kd.bos.portal.service.enums.PortalSchemePageType;
import kd.bos.portal.service.factory.PortalSchemeServiceFactory;
import kd.bos.portal.service.trigger.IPortalTriggerService;
import kd.bos.portal.util.PortalLogUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.portal.PortalMainFormServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 弹性布局插件
 */
public class GridContainerAbstract extends AbstractFormPlugin implements TabSelectListener, ClickListener, ItemClickListener {

    /**
     * Key under which the client's layout JSON arrives in an item-click parameter map. It is also
     * the page-cache key where the add-card flow keeps that layout while new cards are appended.
     */
    public static final String LAYOUT = "layout";
    /**
     * Resource project name passed to ResManager.loadKDString for every localised message in this
     * class.
     */
    public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    /**
     * This key and TABPAGEAP are the two tab keys whose selection makes tabSelected ask the client
     * grid control to refresh.
     */
    private static final String APPMIANTAB = "appmiantab";
    private static final String TABPAGEAP = "tabpageap";
    /**
     * Compared with CardUtils.convertModeType(). When they match and no system scheme is found for
     * that mode, getCurUserSuitableScheme retries with ismultiorg "1".
     */
    private static final String GLAXY_MODE = "2";

    private static Log logger = LogFactory.getLog(GridContainerAbstract.class);
    /**
     * Close-callback action ids. closedCallBack uses them to tell the card-type picker apart from
     * the scheme F7 list.
     */
    public static final String		CALLBACK_SHOWNEWCARDTYPEFORM	= "CallBack_showAddCardForm";
    public static final String		CALLBACK_GETSCHEME				= "CallBack_getScheme";

    public static final String		CACHE_CARDCONFIG		= "cache_cardConfig";
    /**
     * Page-cache key for a JSON map from card id to that card's serialized config map. It is
     * written only through setAllCardConfigCache and read through getAllCardConfigMap.
     */
    public static final String		CACHE_ALLCARDCONFIG		= "cache_allCardConfig";
    /**
     * Page-cache key for a JSON map from card id to the page id of the form opened for that card.
     * editEnd prunes it when cards are deleted.
     */
    public static final String      CACHE_CARDID_PAGEID_MAP = "cache_CardId_PageId_Map";
    /**
     * Page-cache key for a JSON list of card ids removed in design mode but not yet saved. It is
     * emptied on save, cancel, reset and any scheme refresh.
     */
    public static final String      CACHE_TEMPDEL = "cache_TempDel";
    public static final String		CACHE_GRID_LAYOUT		= "cache_grid_layout";

    public static final String		FORM_NEWCARDTYPE	= "bos_card_addnew";

    public static final String		BTN_ADDCARD			= "addCard";
    public static final String		BTN_EDITEND			= "editEnd";
    public static final String		BTN_EDITCANCEL		= "editCancel";
    public static final String		BTN_DELETECARD		= "deleteCard";

    /**
     * Key of the grid control. It is also the target key for cards opened InContainer, so card
     * forms render inside this control.
     */
    public static final String      CTRL_GRIDCONTAINER = "gridcontainerap";

    /**
     * Float-menu item keys. showItemControl and showItemOnlyModify toggle their visibility, and
     * itemClick dispatches on them.
     */
    public static final String		FLOATMENU_DESIGNMODE		= "adjustlayout";
    public static final String		FLOATMENU_RESET			= "reset";
    public static final String      FLOATMENU_SAVE_AS       = "saveas";
    public static final String      FLOATMENU_SWITCH        = "switch";
    public static final String      FLOATMENU_PANEL			= "floatmenu";
    public static final String		FLOATMENU_REFRESH			= "refresh";
    public static final String		FLOATMENU_SETDEFAULT		= "setdefault";

    /**
     * Confirm-dialog callback ids. Each dialog is tagged with one of them, and confirmCallBack
     * switches on it to decide which save, reset or delete to run.
     */
    public static final String		CONFIRMCALLBACKID_RESET			= "confirm_reset";
    public static final String		CONFIRMCALLBACKID_SET_DEFAULT	= "confirm_setDefault";
    public static final String		CONFIRMCALLBACKID_MODIFY_OR_NEWCUSTOM	= "confirm_modifyOrNewCustom";
    private static final String CONFIRMCALLBACKID_SYSSCHEME_OR_NEWCUSTOM = "confirm_sysschemeOrNewCustom";
    public static final String CONFIRMCALLBACKID_MODIFY_CUSTOM = "confirmcallbackid_modify_custom";
    public static final String CONFIRMCALLBACKID_MODIFY_SYS    = "confirmcallbackid_modify_sys";
    public static final String CONFIRMCALLBACKID_DELETE_USER   = "confirmcallbackid_delete_user";
    public static final String CONFIRMCALLBACKID_DISABLE_ALLSYS = "confirmcallbackid_disable_allsys";
    public static final String CONFIRMCALLBACKID_DISABLE_ALLCUSTOM = "confirmcallbackid_disable_allcustom";

    /**
     * Page-cache key that carries the scheme id picked for deletion from deleteSchemeBefore to
     * deleteScheme, across the confirm round-trip.
     */
    private static final String DELETE_USER_SCHEME_ID = "delete_userSchemeId";

    /**
     * getCurUserSuitableScheme writes "true" or "false" here, taken from CardUtils.isMainPage.
     */
    public static final String PGCACHE_ISMAINPAGE = "IS_MainPage_Type"; // 当前是否是配置首页
    public static final String PGCACHE_ISCUSTOM_MAINPAGE = "pgCache_IsCustomMainPage";

    /**
     * Fixed order in which getUserAvailSchemesGroup emits scheme groups: system default, then
     * user, then group. A type with no visible schemes is skipped.
     */
    private static List<String> schemeTypes = Arrays.asList(SchemeType.SysDefScheme.getValue(),
            SchemeType.UserScheme.getValue(), SchemeType.GroupScheme.getValue());
    private PortalSchemeService portalSchemeService = PortalSchemeServiceFactory.createPortalSchemeService();
    /**
     * Created in initialize rather than at declaration, because it needs this plugin's page cache.
     */
    private PortalMenuService menuService;

    /**
     * Result of refreshEnable, read once per plugin instance. setCustomParam uses it to decide
     * whether cards get a refresh button.
     */
    private boolean cardRefresh = false;

    /**
     * Builds the menu service on the page cache and reads the global card-refresh switch before
     * any other event of this plugin runs.
     */
    @Override
    public void initialize() {
        menuService = new PortalMenuService(getPageCache());
        cardRefresh = refreshEnable();
    }

    // 判断当前视图是否为新首页
    private boolean isNewPortal() {
        // Finds the top-level view by trying the main view, then the parent of the root page's
        // view, then the root view itself. It reports whether that view's form is the configured
        // new portal form. initNewPortalScheme calls it inside a try, so a failed lookup is only
        // logged.
        IFormView mainView = this.getView().getMainView();
        if (mainView == null) {
            String rootPageId = this.getView().getFormShowParameter().getRootPageId();
            IFormView rootView = SessionManager.getCurrent().getView(rootPageId);
            mainView = rootView.getParentView();
            if (mainView == null) {
                mainView = rootView;
            }
        }
        String formId = mainView.getFormShowParameter().getFormId();
        String newPortalForm = PortalMainFormServiceHelper.getNewPortalForm();
        return newPortalForm.equals(formId);
    }


    @Override
    public void tabSelected(TabSelectEvent event) {
        String tabKey = event.getTabKey();
        // Only the two application tabs trigger a refresh. The grid's client "refresh" method
        // receives an empty argument map.
        if (APPMIANTAB.equals(tabKey) || TABPAGEAP.equals(tabKey)) {
            IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
            Map<String, Object> dataMap = new HashMap<>(0);
            proxy.invokeControlMethod(CTRL_GRIDCONTAINER, "refresh", new Object[] { dataMap });
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent e) {
        // The layout comes from pgCache_grid_layout rather than the event, so doFinish and
        // saveAsScheme must store it before they open a dialog. Otherwise editEnd would save a
        // stale or null layout.
        super.confirmCallBack(e);

        final String callBackId = e.getCallBackId();
        String layout = this.getPageCache().get("pgCache_grid_layout");
        String curSchemeType = this.getPageCache().get("pgCache_currentSchemeType");
        String curSchemeId = this.getPageCache().get("pgCache_currentScheme");
        MessageBoxResult result = e.getResult();
        // Yes overwrites the current scheme with its own type and id. No saves a new personal
        // scheme, but only when the current scheme is customable. Cancel falls through to the
        // return and does nothing.
        if (CONFIRMCALLBACKID_MODIFY_OR_NEWCUSTOM.equals(callBackId)) {
            if (result.equals(MessageBoxResult.No)) {
                // 检查当前方案是否可定制
                boolean customable = CardUtils.checkCurSchemeCustomable(curSchemeId, getView());
                if (customable) {
                    this.editEnd(SchemeType.UserScheme, layout, null);
                }
            }
            if (result.equals(MessageBoxResult.Yes)) {
                if (curSchemeType != null && curSchemeId != null) {
                    this.editEnd(SchemeType.getSchemeType(curSchemeType), layout, Long.valueOf(curSchemeId));
                }
            }
            return;
        }

        if (CONFIRMCALLBACKID_SYSSCHEME_OR_NEWCUSTOM.equals(callBackId)) {
            if (result.equals(MessageBoxResult.No)) {
                // 检查当前方案是否可定制
                boolean customable = CardUtils.checkCurSchemeCustomable(curSchemeId, getView());
                if (customable) {
                    this.editEnd(SchemeType.UserScheme, layout, null);
                }
            }
            if (result.equals(MessageBoxResult.Yes)) {
                // Yes first disables every global scheme visible to this view and then saves the
                // layout as a new global scheme with no scheme id. The id and type null-check only
                // guards that a scheme is loaded.
                if (curSchemeType != null && curSchemeId != null) {
                    // 将之前的全局方案停用
                    List<DynamicObject> schemeDatas = getCurrentUserScheme(SchemeType.SysDefScheme);
                    disableScheme(schemeDatas);
                    this.editEnd(SchemeType.SysDefScheme, layout, null);
                }
            }
            return;
        }

        // The remaining callbacks act only when the result is Yes; any other answer leaves the
        // page unchanged.
        if (result.equals(MessageBoxResult.Yes)) {
            switch (callBackId) {
                case CONFIRMCALLBACKID_RESET:
                    this.reset();
                    break;
                case CONFIRMCALLBACKID_SET_DEFAULT:
                case CONFIRMCALLBACKID_MODIFY_SYS:
                    // Several global schemes, or a system one, are disabled first, so a new global scheme is saved.
                    List<DynamicObject> schemeDatas = getCurrentUserScheme(SchemeType.SysDefScheme);
                    // Example: a single global scheme with sysscheme false stays enabled and the
                    // new one is saved next to it. A single one with sysscheme true, or two or
                    // more of any kind, are all disabled first.
                    if (schemeDatas.size() > 1 || schemeDatas.stream().anyMatch(data -> data.getBoolean("sysscheme"))) {
                        disableScheme(schemeDatas);
                    }
                    this.editEnd(SchemeType.SysDefScheme, layout, null);
                    break;
                case CONFIRMCALLBACKID_MODIFY_CUSTOM:
                    this.editEnd(SchemeType.UserScheme, layout, null);
                    break;
                case CONFIRMCALLBACKID_DELETE_USER:
                    deleteScheme();
                    break;
                case CONFIRMCALLBACKID_DISABLE_ALLSYS:
                    saveAsSchemeWithDisable(SchemeType.SysDefScheme, layout);
                    break;
                case CONFIRMCALLBACKID_DISABLE_ALLCUSTOM:
                    saveAsSchemeWithDisable(SchemeType.UserScheme, layout);
                    break;
            }
        }
    }

    /**
     * Disables existing schemes of the type only when more than one exists, then saves the layout
     * as a new scheme of that type. With exactly one existing, nothing is disabled here.
     */
    private void saveAsSchemeWithDisable(SchemeType schemeType, String layout) {
        List<DynamicObject> schemeDatas = getCurrentUserScheme(schemeType);
        if (schemeDatas.size() > 1) {
            disableScheme(schemeDatas);
        }
        this.editEnd(schemeType, layout, null);
    }

    /**
     * Public check of whether the scheme id in the page cache may be customised by this user. No
     * tip is shown.
     */
    public boolean checkCanEdit() {
        String curSchemeId = this.getPageCache().get("pgCache_currentScheme");
        return CardUtils.checkCurSchemeCustomable(curSchemeId, getView());
    }

    /**
     * Like checkCanEdit, but CardUtils may show a tip to the user when showTip is true.
     * toDesignMode passes true; the client bindings pass false.
     */
    private boolean checkCanEditAndShowTip(boolean showTip) {
        String curSchemeId = this.getPageCache().get("pgCache_currentScheme");
        return CardUtils.checkCanEditAndShowTip(getView(), curSchemeId, showTip);
    }

    /**
     * Opens the portal_scheme list limited to the schemes this user may see in this view. The
     * choice returns through CALLBACK_GETSCHEME to closedCallBack. The currently used scheme is
     * preselected when one is cached.
     */
    private void showSchemeSwitchList() {
        ListShowParameter lsp = ShowFormHelper.createShowListForm("portal_scheme", false);
        List<QFilter> rangeFilterList = CardUtils.getCurrentUserSchemeFilters(getView());
        lsp.setListFilterParameter(new ListFilterParameter(rangeFilterList, null));
        lsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_GETSCHEME));
        lsp.setCustomParam("schemeSwitchF7", "true");
        String curSchemeId = this.getPageCache().get("pgCache_currentScheme");
        if (StringUtils.isNotEmpty(curSchemeId)) {
            // 勾选现在使用的方案
            lsp.setSelectedRow(Long.valueOf(curSchemeId));
        }
        getView().showForm(lsp);
    }

    /**
     * TRUE means normal view mode and FALSE means design mode. In normal mode hasRight stays
     * false, so save-as is hidden. In design mode save-as shows for users with the modify right or
     * for the outside admin.
     */
    public void showItemControl(Boolean isShowChangeDesignItem) {
        this.getView().setVisible(isShowChangeDesignItem, FLOATMENU_DESIGNMODE);
        String schemeType = this.getPageCache().get("pgCache_currentSchemeType");
        // 重置项，只有使用个人方案页面才显示
        if (SchemeType.UserScheme.getValue().equals(schemeType)) {
            this.getView().setVisible(Boolean.TRUE, FLOATMENU_RESET);
        } else {
            this.getView().setVisible(Boolean.FALSE, FLOATMENU_RESET);
        }

        Long userId = RequestContext.get().getCurrUserId();
        boolean hasRight = false;
        if (!isShowChangeDesignItem) {
            // 检查另存权限
            hasRight = CardUtils.checkHasModifySchemeRight(userId);
            if (CardUtils.isOutAdmin()) {
                hasRight = true;
            }
        }
        this.getView().setVisible(hasRight, FLOATMENU_SAVE_AS);
        this.getView().setVisible(Boolean.TRUE, FLOATMENU_SWITCH);
        this.getView().setVisible(Boolean.TRUE, FLOATMENU_REFRESH);
        // getExtPortalScheme writes showSetDefault only when an extension scheme is chosen. When
        // the key is absent, the set-default item stays visible.
        String showSetDefault = this.getPageCache().get("showSetDefault");
        this.getView().setVisible(showSetDefault == null || "true".equals(showSetDefault), FLOATMENU_SETDEFAULT);
    }

    /**
     * Used when no scheme at all is found: only the design-mode entry stays visible, so the user
     * can start a layout from scratch.
     */
    public void showItemOnlyModify() {
        this.getView().setVisible(Boolean.TRUE, FLOATMENU_DESIGNMODE);
        this.getView().setVisible(Boolean.FALSE, FLOATMENU_RESET);
        this.getView().setVisible(Boolean.FALSE, FLOATMENU_SAVE_AS);
        this.getView().setVisible(Boolean.FALSE, FLOATMENU_SWITCH);
        this.getView().setVisible(Boolean.FALSE, FLOATMENU_REFRESH);
        this.getView().setVisible(Boolean.FALSE, FLOATMENU_SETDEFAULT);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        final Map<String, Object> paramMap = evt.getParamsMap();
        switch (key) {
            case GridContainerAbstract.FLOATMENU_DESIGNMODE:
                changeToDesignMode();
                break;
            case "addCard":
                // 记录前端传来的layout
                if (paramMap.get(LAYOUT) != null) {
                    this.getPageCache().put(LAYOUT, paramMap.get(LAYOUT).toString());
                }
                this.showNewCardTypeForm(null);
                break;
            case "editEnd":
                String layout = (String) paramMap.get(LAYOUT);
                // isSetDefault true sends doFinish down the save-as-global path; false saves
                // according to the current scheme type.
                boolean isSetDefault = (Boolean) paramMap.get("isSetDefault");
                doFinish(layout, isSetDefault);
                break;
            case "editCancel":
                this.editCancel();
                break;
            case "deleteCard":
                String cardId = (String) paramMap.get("cardId");
                this.deleteCard(cardId);
                break;
            case GridContainerAbstract.FLOATMENU_RESET:
                this.getView().showConfirm(ResManager.loadKDString("当前布局将重置为默认布局，确定重置？", "GridContainerPlugin_0", BOS_PORTAL_PLUGIN), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(
                        CONFIRMCALLBACKID_RESET, this));
                break;
            case FLOATMENU_SAVE_AS: {
                // Opens the save-as form modally with no close callback, so nothing on this page
                // changes when it closes.
                final FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("pc_main_scheme_saveas");
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(fsp);
                break;
            }
            case FLOATMENU_SWITCH:
                this.showSchemeSwitchList();
                break;
            case FLOATMENU_REFRESH:
                this.clickFreshGridContainer();
                break;
            case FLOATMENU_SETDEFAULT:
                setDefaultMainpage();
                break;
            case "trigger":
                trigger();
                break;
            case "edit":
                toDesignMode();
                break;
            case "switchScheme":
                String schemeId = (String) paramMap.get("schemeId");
                switchScheme(schemeId);
                break;
            case "setDefaultScheme":
                String defaultSchemeId = (String) paramMap.get("schemeId");
                // An empty id skips the visibility check and reaches setDefaultScheme, which
                // reports the error itself.
                if (StringUtils.isNotEmpty(defaultSchemeId) && !isUserAvailScheme(Long.parseLong(defaultSchemeId))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("首页方案不存在，无法设为默认。", "GridContainerPlugin_10", BOS_PORTAL_PLUGIN));
                    break;
                }
                setDefaultScheme(defaultSchemeId);
                break;
            case "saveAsSchemeType":
                String schemeLayout = (String) paramMap.get("layout");
                String type = (String) paramMap.get("type");
                saveAsSchemeType(type, schemeLayout);
                break;
            case "deleteScheme":
                deleteSchemeBefore((String) paramMap.get("schemeId"));
                break;
            case "save":
                saveCurrentScheme((String) paramMap.get(LAYOUT));
                break;
        }
    }

    /**
     * Sets whatever scheme the page is currently showing as the default for this page.
     */
    private void setDefaultMainpage() {
        String schemeId = this.getPageCache().get("pgCache_currentScheme");
        setDefaultScheme(schemeId);
    }

    private void reset() {

        // Removes the user's personal scheme for this page kind. On success it clears pending
        // deletions and the cached current scheme id and type. With that cache empty,
        // refreshGridContainer skips step 2 of its lookup and falls back to the default, group or
        // system scheme.
        Long userId = RequestContext.get().getCurrUserId();
        DynamicObject schemeObj = CardUtils.loadScheme(SchemeType.UserScheme, userId, "id",
            CardUtils.isMainPage(getView()), getView());
        if (schemeObj != null) {
            boolean result = doDeleteScheme(schemeObj.getLong("id"));
            if (result) {
                // 重置后，清空另外的缓存信息：临时删除卡片信息
                this.updateTempDelIds(new ArrayList<>());
                // 清理当前方案Id
                this.getPageCache().remove("pgCache_currentScheme");
                this.getPageCache().remove("pgCache_currentSchemeType");
                this.refreshGridContainer();
            }
        }
    }

    /**
     * 删除指定的方案布局信息。
     *
     * @param schemeId
     *            方案id
     * @return 删除成功返回true
     */
    private boolean doDeleteScheme(Long schemeId) {
        // Runs the three deletes in one required transaction. Any exception marks it for rollback,
        // shows the error and returns false. An id that no longer loads deletes nothing and still
        // returns true.
        try (TXHandle txHandle = TX.required()) {
            try {
                DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle(schemeId, "portal_scheme");
                if (schemeObj != null) {
                    // 删除方案下的卡片配置、方案本身及当前用户的方案关联
                    DeleteServiceHelper.delete("bos_mainpagecardconfig",
                        new QFilter[] { new QFilter("mainpagelayout", "=", schemeObj.get("id")) });
                    DeleteServiceHelper.delete("portal_scheme",
                        new QFilter[] { new QFilter("id", "=", schemeObj.get("id")) });
                    // Only the current user's link to the scheme is removed; other users' link
                    // rows stay.
                    DeleteServiceHelper.delete("portal_scheme_user_rel",
                        new QFilter[] { new QFilter("scheme", "=", schemeObj.get("id")),
                            new QFilter("user", "=", RequestContext.get().getCurrUserId()) });
                    String schemeName = schemeObj.getString("name");
                    PortalLogUtils.addLog("portal_scheme", "2deb950100005dac", "delete",
                        new MultiLangEnumBridge("删除", "PortalSchemeGroupTreeListPlugin_11", "bos-portal-plugin"),
                        new MultiLangEnumBridge("%s删除成功。", "GridContainerAbstract_0", "bos-portal-plugin"), schemeName);
                }
                return true;
            } catch (Exception ex) {
                txHandle.markRollback();
                logger.info("deleteScheme fail", ex);
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("用户的布局信息删除失败：%s", "GridContainerPlugin_1", BOS_PORTAL_PLUGIN), ex.getMessage()));
                return false;
            }
        }
    }

    @Override
    public void registerListener(final EventObject e) {
        // Each control may be missing on a particular form, so each listener is added only when
        // its control exists.
        super.registerListener(e);
        final Tab apptabs = this.getView().getControl("_submaintab_");
        if (apptabs != null) {
            apptabs.addTabSelectListener(this);
        }
        final Tab tab = this.getView().getControl("tabap");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
        final FloatMenu floatMenu = getControl(FLOATMENU_PANEL);
        if (floatMenu != null) {
            floatMenu.addItemClickListener(this);
        }
        GridContainer gc = getControl(CTRL_GRIDCONTAINER);
        if (gc != null) {
            gc.addItemClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // On page creation, loads and shows the best scheme, then binds the new-portal scheme
        // selector when applicable.
        super.afterCreateNewData(e);

        refreshGridContainer();
        initNewPortalScheme();
    }

    public void showNewCardTypeForm(String cardTypeIndex) {
        // Opens the card-type picker modally, with its answer handled in closedCallBack. A
        // non-empty cardTypeIndex is passed back in, so the picker can reopen at a specific type.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("bos_add_cardtype");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_SHOWNEWCARDTYPEFORM));

        if (StringUtils.isNotEmpty(cardTypeIndex)) {
            fsp.setCustomParam("event_rtn_addcard", cardTypeIndex);
        }
        this.getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent e) {
        // Null return data means the dialog closed without a choice, so nothing happens.
        Object retDataObj = e.getReturnData();
        if (retDataObj == null) {
            return;
        }
        String actionId = e.getActionId();
        if (actionId.equals(CALLBACK_SHOWNEWCARDTYPEFORM)) {
            final List<Map<String, Object>> list = new ArrayList<>(20);
            // A Map that carries event_rtn_addcard asks to reopen the picker at that index, which
            // can repeat. Any other Map is a single card config, and a List holds several.
            if (retDataObj instanceof Map) {
                Object rtnCardIndex = ((Map<String, Object>)retDataObj).get("event_rtn_addcard");
                if (rtnCardIndex != null) {
                    String cardTypeIndex = (String)rtnCardIndex;
                    showNewCardTypeForm(cardTypeIndex);
                    return;
                }
                list.add((Map<String, Object>)retDataObj);
            } else if (retDataObj instanceof List) {
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> val = (List<Map<String, Object>>) retDataObj;
                list.addAll(val);
            }
            this.showNewAddCardForm(list);
        } else if (actionId.equals(CALLBACK_GETSCHEME)) {
            // F7选择之后
            if (retDataObj instanceof ListSelectedRowCollection) {
                // Only the first selected row is used. If the row no longer loads,
                // refreshGridContainer(null) clears the grid.
                Long schemeId =
                    Long.parseLong(((ListSelectedRowCollection)retDataObj).getPrimaryKeyValues()[0].toString());
                DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle(schemeId, "portal_scheme");
                refreshGridContainer(schemeObj);
            }
        }
    }

    private void setFormId(FormShowParameter fsp, Map<String, Object> pReturnMap) {
        // Cards of type bos_card_custom open the form named by their cardformnum. Every other card
        // type opens the form whose id equals the card type.
        String cardType = (String) pReturnMap.get("cardType");
        if (cardType.equals("bos_card_custom")) {
            String formNum = (String) pReturnMap.get("cardformnum"); // 自定义类型的卡片，设置卡片的表单
            fsp.setFormId(formNum);
        } else {
            fsp.setFormId(cardType);
        }
    }

    private void showNewAddCardForm(List<FormShowParameter> fspList, Map<String, Object> pReturnMap,
            List<Map<String, Object>> cardInfoMaps, Map<String, String> newCardIdPageIdMap) {
        // Handles one picked card. Config-type cards get no card id from setShowType, so they are
        // only queued as modal forms. In-grid cards get a fresh id, a config entry in the cache, a
        // new layout cell and a grid entry.
        String cardType = (String) pReturnMap.get("cardType");
        if (StringUtils.isEmpty(cardType)) {
            return;
        }

        FormShowParameter fsp = new FormShowParameter();
        setFormId(fsp, pReturnMap);

        String cardId = setShowType(fsp, cardType, null, true);
        setCustomParam(fsp, cardType);

        if (StringUtils.isNotEmpty(cardId)) {
            // The whole config map is read, changed and written back, because getAllCardConfigMap
            // returns a deserialised copy.
            Map<String, String> allCardConfigMap = this.getAllCardConfigMap();
            allCardConfigMap.put(cardId, SerializationUtils.toJsonString(pReturnMap));
            this.setAllCardConfigCache(allCardConfigMap);

            // 也要更新布局信息
            HashMap<String,Object> config = new HashMap<>(16);
            // Without a cached layout, config stays an empty map and the grid receives the card
            // with no position.
            if (this.getPageCache().get("layout") != null) {
                String layout = this.getPageCache().get("layout");
                int cols = getGridCols();
                // A new card asks for a cell 4 wide and 1 high within the form's column count. The
                // chosen x, y, w and h are appended to the cached layout under key i set to the
                // card id.
                config = CardUtils.getLayoutForNewCard(layout, 4, 1, cols);

                JSONArray jsonArr = JSONArray.parseArray(layout);
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("w", config.get("w"));
                jsonObj.put("h", config.get("h"));
                jsonObj.put("x", config.get("x"));
                jsonObj.put("y", config.get("y"));
                jsonObj.put("i", cardId);
                jsonObj.put("moved", false);
                jsonObj.put("static", false);
                jsonArr.add(jsonObj);
                String newLayout = jsonArr.toJSONString();
                this.getPageCache().put("layout", newLayout);
            }

            // 给GridContainer批量添加卡片
            Map<String, Object> dataMap = new HashMap<>(16);
            // The grid entry gets an empty formId. The form itself is tied to the card through
            // cardId and the card-to-page map.
            dataMap.put("formId", "");
            dataMap.put("cardId", cardId);
            dataMap.put("config", config);

            cardInfoMaps.add(dataMap);
            // 记录卡片与页面的对应
            newCardIdPageIdMap.put(cardId, fsp.getPageId());
        }
        // 先放入列表，批量显示
        fspList.add(fsp);
    }

    /**
     * 获取布局的列数值。处理过程是：
     * 从页面缓存里，取缓存的列数值；
     * 如果缓存中没有，重新读取布局的配置参数，再缓存到页面中去；
     * 如果再次取不到布局参数，缺省返回 12。
     *
     *
     * @return 缓存的列数值或最新读取的列数值。
     */
    private int getGridCols() {
        // Column count is cached per form id under "<formId>_gridcontainerap_cols". Example: form
        // "x" caches under "x_gridcontainerap_cols". If the control is missing from the metadata,
        // or reading fails, 12 is used and cached, so later calls return 12 without rereading.
        final String defaultGridCols = "12";
        final String formId = this.getView().getFormShowParameter().getFormId();
        String cols = this.getPageCache().get(formId + "_gridcontainerap_cols");
        if (StringUtils.isEmpty(cols)) {
            try {
                // 从表单元数据中读取GridContainer的列数
                MetadataService metadataService = ServiceFactory.getService(MetadataService.class);
                String meta = metadataService.loadClientFormMeta(formId);
                Map<String, Object> data = this.getGridRuntimeMeta("gridcontainerap", SerializationUtils.fromJsonString(meta, Map.class));
                if (data != null) {
                    // A match from getGridRuntimeMeta always has a "cols" key, because that is one
                    // of its match conditions.
                    cols = data.get("cols").toString();
                } else {
                    cols = defaultGridCols;
                }
            } catch (Exception e) {
                logger.info("getGridCols error", e);
                cols = defaultGridCols;
            }
            this.getPageCache().put(formId + "_gridcontainerap_cols", cols);
        }
        return Integer.parseInt(cols);
    }

    /**
     * 获取表单的布局参数。
     *
     * @param gridId The gridId to read.
     * @param meta The meta data of whole page.
     * @return A map containing the meta data of GridContainer.
     */
    private Map<String, Object> getGridRuntimeMeta(String gridId, Map<String, Object> meta) {
        // Depth-first search through nested "items" lists. It returns the first item whose id
        // equals gridId and that also has a "cols" key; otherwise it recurses into that item's own
        // children. Null means no match anywhere.
        if (meta != null && meta.containsKey("items") && meta.get("items") instanceof List) {
            List<Map<String, Object>> items = (List<Map<String, Object>>) meta.get("items");
            if (items != null && !items.isEmpty()) {
                for (Map<String, Object> item : items) {
                    if (item.containsKey("id") && item.containsKey("cols") && Objects.equals(gridId, item.get("id"))) {
                        return  item;
                    }
                    Map<String, Object> metadata = getGridRuntimeMeta(gridId, item);
                    if (metadata != null) {
                        return metadata;
                    }
                }
            }
        }
        return null;
    }


    /**
     * While new cards are added, "isFreshClick" is "true", so bill statistics cards opened here
     * receive isFreshClick true. The flag is removed afterwards. Page ids are recorded and grid
     * slots are created before any card form is shown.
     */
    private void showNewAddCardForm(List<Map<String, Object>> pListReturnMap) {
        List<FormShowParameter> fspList = new ArrayList<>();
        List<Map<String, Object>> cardInfoMaps = new ArrayList<>(); // 控件上的信息
        Map<String, String> newCardIdPageIdMap = new HashMap<>(16); // 新增卡片与页面的对应
        this.getView().getPageCache().put("isFreshClick", "true");
        for (Map<String, Object> map : pListReturnMap) {
            showNewAddCardForm(fspList, map, cardInfoMaps, newCardIdPageIdMap);
        }
        this.updateCardPageMap(newCardIdPageIdMap);

        // 批量添加新卡片
        GridContainer gc = this.getView().getControl("gridcontainerap");
        gc.addCards(cardInfoMaps);

        // 显示表单
        for (FormShowParameter fsp : fspList) {
            this.getView().showForm(fsp);
        }
        this.getView().getPageCache().remove("isFreshClick");
    }

    private String setShowType(FormShowParameter fsp, String cardType, String pNewCardIndex, boolean ifDesignMode) {
        // 初始化fsp的customParam
        Map<String, String> custParam = (Map<String, String>)fsp.getOpenStyle().getCustParam();
        if (custParam == null) {
            custParam = new HashMap<>(16);
            fsp.getOpenStyle().setCustParam(custParam);
        }

        String strNewCardIndex = pNewCardIndex;
        // Config types open modally and report back through CALLBACK_SHOWNEWCARDTYPEFORM. Card
        // types open inside the grid, with cardId set to the given index or, when it is null, a
        // newly generated one. Unknown types are left untouched, and the passed index is returned
        // unchanged.
        switch (cardType) {
            case "bos_card_billstatsconfig":
            case "bos_card_workflowconfig":
            case "bos_card_qingconfig":
            case "bos_card_custom_config":
            case "bos_card_yzjconifg":
            case "bos_card_usercenterconfig":
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                // The callback is bound by class name rather than to this instance.
                fsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), CALLBACK_SHOWNEWCARDTYPEFORM));
                break;
            case "bos_card_custom":
            case "bos_card_quicklaunch":
            case "bos_card_billstats":
            case "bos_card_billstats_list":
            case "bos_card_workflow":
            case "bos_card_msgcenter":
            case "bos_card_qing":
            case "bos_card_yzj_subscribe":
            case "bos_card_usercenter":
                fsp.getOpenStyle().setShowType(ShowType.InContainer);
                if (strNewCardIndex == null) {
                    strNewCardIndex = this.getNewCardIndex();
                }
                fsp.getOpenStyle().setTargetKey(CTRL_GRIDCONTAINER);
                fsp.getOpenStyle().getCustParam().put("cardId", strNewCardIndex);
                // Example: design mode gives ifDesignMode "1", and normal display gives "0".
                String strIfDesignMode = ifDesignMode ? "1" : "0";
                fsp.getOpenStyle().getCustParam().put("ifDesignMode", strIfDesignMode);
            default:
                break;
        }
        return strNewCardIndex;
    }

    private void setCustomParam(FormShowParameter fsp, String cardType) {
        // 不显示刷新按钮
         if (!this.cardRefresh && !"bos_card_msgcenter".equals(cardType)) {
             fsp.getOpenStyle().getCustParam().put("cardRefresh", "false");
         }

        switch (cardType) {
            case "bos_card_quicklaunch":
                // 暂时快速入口不支持一键刷新
                fsp.getOpenStyle().getCustParam().put("cardRefresh", "false");
                break;
            case "bos_card_billstats":
            case "bos_card_billstats_list":
                // The flag reads "true" only inside showNewAddCardForm or after
                // clickFreshGridContainer. A missing or empty value parses as false.
                String isFreshClick = this.getView().getPageCache().get("isFreshClick");
                boolean isFreshClickFlag = Boolean.parseBoolean(isFreshClick);
                fsp.setCustomParam("isFreshClick", isFreshClickFlag);
            break;
        }
    }

    private boolean refreshEnable() {
        // Reads the custom system parameter refresh_allcard_enable. Only the exact string "true"
        // enables refresh; a missing map, another value or any exception gives false.
        boolean flag = false;
        try {
            CustomParam customParam = new CustomParam();
            customParam.getSearchKeySet().add("refresh_allcard_enable");
            Map<String, String> map = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
            flag = map != null && "true".equals(map.get("refresh_allcard_enable"));
        } catch (Exception e) {
            logger.info("getparam error", e);
        }
        return flag;
    }

    public void showAllCardForm(Map<String, String> allCardConfigMap, boolean ifDesignMode) {
        // Opens one form per cached card config and records its page id. Cards listed in
        // pgCache_hideCardIds, or configs without a cardType, are skipped. A failing showForm is
        // logged and the loop goes on, recording the page id anyway. At the end isFreshClick is
        // set to "", so only this display counts as a fresh click.
        Map<String, String> newCardPageMap = new HashMap<>(16);
        String hideCardIdStr = this.getPageCache().get("pgCache_hideCardIds");
        Set<String> hideCardIds = null;
        if (StringUtils.isNotEmpty(hideCardIdStr)) {
            hideCardIds = (Set<String>) SerializationUtils.fromJsonString(hideCardIdStr, Set.class);
        }
        // 一次性取好用户无权限的菜单
        Map<String, Set<String>> noPermMenuMap = getUserNoPermMenuByAppIds(allCardConfigMap);
        for (Map.Entry<String, String> entry : allCardConfigMap.entrySet()) {
            // 按卡片获取到对应的表单，设置ShowType，添加到列表
            String cardId = entry.getKey();
            if (CollectionUtils.isNotEmpty(hideCardIds) && hideCardIds.contains(cardId)) {
                // 隐藏该卡片
                continue;
            }
            String strConfigMap = entry.getValue();
            Map<String, Object> configMap = SerializationUtils.fromJsonString(strConfigMap, Map.class);
            String cardType = (String) configMap.get("cardType");
            if (StringUtils.isEmpty(cardType)) {
                continue;
            }

            FormShowParameter fsp = new FormShowParameter();
            fsp.setSendToClient(true);
            setFormId(fsp, configMap);
            // Reuses the stored card id instead of generating one, so each card keeps its existing
            // grid slot.
            setShowType(fsp, cardType, cardId, ifDesignMode);
            setCustomParam(fsp, cardType);
            if ("bos_card_billstats".equals(cardType) || "bos_card_billstats_list".equals(cardType)) {
                fsp.setCustomParam("noPermMenuMap", noPermMenuMap);
            }
            try {
                this.getView().showForm(fsp);
            } catch (Exception  e) {
                logger.info("显示表单出现异常！", e);
            }
            // 记录卡片与页面的对应关系
            newCardPageMap.put(cardId, fsp.getPageId());
        }
        this.updateCardPageMap(newCardPageMap);
        this.getView().getPageCache().put("isFreshClick", "");
    }

    /**
     * 获取用户在参数{@code Collection<Map<String, String>>}所有业务应用下无权限的菜单。
     * @param allCardConfigMap 卡片组合所对应的配置信息
     * @return 用户无权限的菜单
     */
    private Map<String, Set<String>> getUserNoPermMenuByAppIds(Map<String, String> allCardConfigMap) {
        // Gathers app numbers from bos_card_billstats configs directly, and from each value of a
        // bos_card_billstats_list card's detail config. It maps them to app ids and asks the menu
        // service for the menus the current user lacks in those apps. Returns null when no such
        // card exists.
        Set<String> appNums = new HashSet<>(10);
        allCardConfigMap.values().forEach(cardInfo -> {
            Map<String, String> cardConfigMap = SerializationUtils.fromJsonString(cardInfo, Map.class);
            if ("bos_card_billstats".equals(cardConfigMap.get("cardType"))) {
                String appNum = (String) cardConfigMap.get("appnum");
                appNums.add(appNum);
            } else if ("bos_card_billstats_list".equals(cardConfigMap.get("cardType"))) {
                Map<String, Object> configMap = CardUtils.getDetailConfigMap(cardConfigMap);
                // 当参数为空时，不读取各个应用下的权限
                if (configMap == null) return;

                Set<String> cardAppNums = configMap.values().stream()
                        .map(cardInfoObj -> {
                            Map<String, String> cardInfoMap = (Map<String, String>)cardInfoObj;
                            return (String) cardInfoMap.get("appnum");
                        })
                        .collect(Collectors.toSet());

                appNums.addAll(cardAppNums);
            }
        });
        long userId = RequestContext.get().getCurrUserId();
        if (appNums.isEmpty()) {
            return null;
        }
        Set<String> appIds = appNums.stream().map(BizAppServiceHelp::getAppIdByAppNumber).collect(Collectors.toSet());
        return menuService.getNoPermMenuByAppIds(userId, appIds);
    }

    public void resetGridContainerLayout(String layout) {
        // An empty or null layout clears the grid. The null check covers forms that have no grid
        // control.
        GridContainer gc = this.getView().getControl(CTRL_GRIDCONTAINER);
        if (gc != null) {
            gc.reset(layout);
        }
    }

    /**
     * 获取当前用户适用的方案，依次查找：
     * 1、业务扩展提供的方案；
     * 2、页面缓存中的当前方案；
     * 3、当前业务应用、当前页面设定的默认方案；
     * 4、当前用户的个性方案；
     * 5、集团方案；
     * 6、系统方案，银河模式下找不到时再按ismultiorg为1查找系统方案。
     *
     * @param userId  当前用户ID
     * @return  对应的布局信息对象
     */
    private DynamicObject getCurUserSuitableScheme(Long userId) {
        try {
            // A failing extension lookup is logged and the search continues with the cached
            // scheme. Each later step returns the first scheme it finds, loaded with only id,
            // layout, schemetype and ismultiorg.
            DynamicObject extScheme = getExtPortalScheme();
            if (extScheme != null) {
                return extScheme;
            }
        } catch (Exception e) {
            logger.info("getExtPortalScheme error", e);
        }
        String selFields = "id,layout,schemetype,ismultiorg";

        boolean isMainPage = CardUtils.isMainPage(this.getView());
        this.getPageCache().put(PGCACHE_ISMAINPAGE, Boolean.toString(isMainPage));

        String strSchemeId = this.getPageCache().get("pgCache_currentScheme");

        if (StringUtils.isNotEmpty(strSchemeId)) {
            // The scheme cached for this page wins over the default and user schemes, so a page
            // keeps its scheme across refreshes.
            DynamicObject curScheme = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(strSchemeId), "portal_scheme", selFields);;

            if (curScheme != null) {
                return curScheme;
            }
        }

        String bizAppId = CardUtils.getAppIdFromView(this.getView());
        String entityId = this.getView().getEntityId();
        String pageType = CardUtils.getPageType(this.getView());

        Long defaultSchemeId = CardUtils.getDefaultSchemeId(pageType, bizAppId, entityId, getView());
        if (defaultSchemeId != null) {
            return BusinessDataServiceHelper.loadSingleFromCache(defaultSchemeId, "portal_scheme"
                    , selFields);
        }

        String modeType = CardUtils.convertModeType();
        // User and system schemes are both filtered by the current mode type. Example: with mode
        // "2" and no system scheme for mode "2", the system lookup is repeated with ismultiorg
        // "1".
        List<QFilter> modeTypeFilter = Collections.singletonList(new QFilter("ismultiorg", "=", modeType));
        DynamicObject schemeObj = CardUtils.loadScheme(SchemeType.UserScheme, userId, selFields, modeTypeFilter, isMainPage, getView());

        if (schemeObj != null) {
            return schemeObj;
        }
        // 查询集团方案
        Long schemeId = CardUtils.getGroupSchemeId(userId, getView());

        if (schemeId != null) {
            return BusinessDataServiceHelper.loadSingleFromCache(schemeId, "portal_scheme",
                    selFields);
        }
        schemeObj = CardUtils.loadScheme(SchemeType.SysDefScheme, userId, selFields, modeTypeFilter, isMainPage, getView());

        // 银河模式下找不到系统方案时，退回查找ismultiorg为1的系统方案
        if (schemeObj == null && GLAXY_MODE.equals(modeType)) {
            List<QFilter> ccsFilter = Collections.singletonList(new QFilter("ismultiorg", "=", "1"));
            schemeObj = CardUtils.loadScheme(SchemeType.SysDefScheme, userId, selFields, ccsFilter, isMainPage, getView());
        }
        return schemeObj;
    }

    /**
     * 获取扩展首页方案
     * @return 首页方案DO
     */
    private DynamicObject getExtPortalScheme() {
        // Asks the trigger service for extension schemes for this user, app and page type, in
        // preference order. It keeps the first showSetDefault flag for each duplicate id. Only
        // schemes within the user's visible range are loaded. It returns the first of them in
        // extension order and stores that scheme's showSetDefault flag in the page cache.
        String appId = CardUtils.getAppIdFromView(this.getView());
        if (appId == null) appId = "";

        // 获取页面类型
        PortalSchemePageType pageType = CardUtils.getPageTypeEnum(getView());

        // 用户id
        long userId = RequestContext.get().getCurrUserId();

        // 获取业务实现首页方案
        IPortalTriggerService service = ServiceFactory.getService(IPortalTriggerService.class);
        List<PortalSchemeInfo> schemeInfos = service.portalSchemeExt(userId, appId, pageType);

        // 顺序取第一个存在的方案
        Map<Long, Boolean> schemeIdMap = schemeInfos.stream().collect(Collectors.toMap(
                PortalSchemeInfo::getSchemeId, info -> Boolean.TRUE.equals(info.getShowSetDefault()), (k1, k2) -> k1
        ));

        // An empty extension list means no extension scheme applies, so the normal lookup runs.
        if (schemeIdMap.size() == 0) {
            return null;
        }

        QFilter idFilter = new QFilter("id", "in", schemeIdMap.keySet());
        List<QFilter> filters = CardUtils.getCurrentUserSchemeFilters(getView());
        filters.add(idFilter);
        String selFields = "id,layout,schemetype,ismultiorg";
        Map<Object, DynamicObject> schemeMap = BusinessDataServiceHelper.loadFromCache("portal_scheme",
                selFields, filters.toArray(new QFilter[0]));
        if (schemeMap != null && schemeMap.size() > 0) {
            Map.Entry<Object, DynamicObject> schemeEntry = schemeMap.entrySet().iterator().next();
            // Example: the extension lists 5 (flag false) then 7 (flag true), and only 7 is
            // visible. Then 7 is chosen and showSetDefault is cached as "true".
            Long schemeId = schemeInfos.stream().map(PortalSchemeInfo::getSchemeId)
                    .filter(schemeMap::containsKey).findFirst().orElse((Long)schemeEntry.getKey());
            Boolean showSetDefault = schemeIdMap.get(schemeId);
            if (showSetDefault == null) {
                showSetDefault = false;
            }
            this.getPageCache().put("showSetDefault", showSetDefault.toString());
            return schemeMap.get(schemeId);
        }
        return null;
    }

    public void clickFreshGridContainer() {
        // 表示使用的是点击刷新
        this.getView().getPageCache().put("isFreshClick", "true");
        String curSchemeId = this.getPageCache().get("pgCache_currentScheme");
        if (StringUtils.isNotEmpty(curSchemeId)) {
           // Loads from the database rather than the cache, so a scheme disabled or deleted since
           // the page opened is noticed. Either case shows a tip and falls back to the full scheme
           // lookup.
           DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle("portal_scheme",
                   new QFilter[]{new QFilter("id", "=", Long.parseLong(curSchemeId))});
           if (schemeObj != null) {
               boolean enable = schemeObj.getBoolean("enable");
               if (enable) {
                   refreshGridContainer(schemeObj);
                   return;
               } else {
                   this.getView().showTipNotification(ResManager.loadKDString("读取的首页方案已被禁用，将自动跳转其他方案。", "GridContainerPlugin_25", BOS_PORTAL_PLUGIN));
               }
           } else {
               this.getView().showTipNotification(ResManager.loadKDString("读取的首页方案已被删除，将自动跳转其他方案。", "GridContainerPlugin_24", BOS_PORTAL_PLUGIN));
           }
        }
        refreshGridContainer();
        initNewPortalScheme();
    }

    public void refreshGridContainer(DynamicObject schemeObj) {
        // A null scheme leaves id 0, type "" and no layout. The page cache then records scheme
        // "0", and the grid is cleared before any card loads.
        String layout = null;
        Long schemeId = 0L;
        String schemeType = "";

        // 清理编辑状态的缓存信息
        this.updateTempDelIds(new ArrayList<>());

        if (schemeObj != null) {
            layout = schemeObj.getString("layout");
            schemeId = schemeObj.getLong("id");
            schemeType = schemeObj.getString("schemetype");
        }
        // The current scheme id and type are cached before the empty-layout return, so the menu
        // and save logic see them even for an empty scheme.
        this.getPageCache().put("pgCache_currentScheme", String.valueOf(schemeId));
        this.getPageCache().put("pgCache_currentSchemeType", schemeType);
        // 控件要显示
        showItemControl(Boolean.TRUE);

        Map<String, String> allCardConfig = new HashMap<>(16);

        if (StringUtils.isEmpty(layout)) {
            resetGridContainerLayout("");
            return;
        }

        // 取到所有的卡片
        DynamicObject[] arrDObj = CardUtils.loadAllMainPageCardConfig(schemeId);
        layout = CardUtils.replaceBackSlach(layout);
        Map<String, CardResult> cardResults = null;
        try {
            // If the permission check fails, cardResults stays null, no card is hidden and the
            // earlier hidden list is cleared anyway.
            cardResults = portalSchemeService.getPermFilterCardInfo(arrDObj);
        } catch (Exception e) {
            logger.info("getPermFilterCardInfo", e);
        }

        // 清理之前的状态
        this.getPageCache().remove("pgCache_hideCardIds");
        this.getPageCache().remove("pgCache_permFilterCardInfo");
        if (cardResults != null && cardResults.size() > 0) {
            // 找到要隐藏的卡片：
            Set<String> hideCardIds = portalSchemeService.getHideCardIds(cardResults);

            // Hidden cards are taken out of the layout before it reaches the grid, and their ids
            // are kept so showAllCardForm does not open their forms.
            if (CollectionUtils.isNotEmpty(hideCardIds)) {
                layout = portalSchemeService.hideCards(layout, hideCardIds);
                this.getPageCache().put("pgCache_hideCardIds", SerializationUtils.toJsonString(hideCardIds));
            }
            // 将卡片权限结果存入页面缓存
            this.getPageCache().put("pgCache_permFilterCardInfo", SerializationUtils.serializeToBase64(cardResults));
        }

        resetGridContainerLayout(layout);
        // 存起来
        this.getPageCache().put("pgCache_grid_layout", layout);

        for (DynamicObject cardObj : arrDObj) {
            String cardId = cardObj.getString("cardid");
            // 放入缓存
            String configStr = cardObj.getString("config");
            Map<String, String> configMap = null;
            try {
                // An unparsable config is retried after CardUtils.convertToPureJson. If that also
                // fails, the card is left out of the config cache, so its form is never opened.
                configMap = SerializationUtils.fromJsonString(configStr, Map.class);
            } catch (Exception e) {
                logger.info("configStr serialize fail:" + configStr, e);
                try {
                    configStr = CardUtils.convertToPureJson(configStr);
                    configMap = SerializationUtils.fromJsonString(configStr, Map.class);
                } catch (Exception ex) {
                    logger.info("卡片配置存在问题，导致加载为空：", ex);
                    continue;
                }
            }
            // 处理多语问题
            String mapEntryStr = "";
            String cardTitleInCfgStr =  configMap.get("cardtitle");
            // A non-empty title in the config other than "[]" is wrapped as a locale entry.
            // Example: "Sales" becomes "[zh_CN=Sales]". Otherwise the title comes from the card
            // record's multilingual cardtitle field.
            if (StringUtils.isNotEmpty(cardTitleInCfgStr) && !"[]".equals(cardTitleInCfgStr)) {
                mapEntryStr = "[zh_CN=" + cardTitleInCfgStr + "]";
            } else {
                OrmLocaleValue ormLocaleValue = (OrmLocaleValue) cardObj.get("cardtitle");
                mapEntryStr = CardUtils.getMapEntryStrFromOrmLocaleValue(ormLocaleValue);
            }

            configMap.put("cardtitle", mapEntryStr);
            configStr = SerializationUtils.toJsonString(configMap);
            allCardConfig.put(cardId, configStr);
        }
        setAllCardConfigCache(allCardConfig);

        // 然后通过回调显示所有卡片
        this.getView().addClientCallBack("showAllCardForm");
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // "showAllCardForm" opens the cached cards in normal mode. "refreshSchemeList" rebinds the
        // new-portal scheme selector.
        if ("showAllCardForm".equals(e.getName())) {
            Map<String, String> allCardConfig = this.getAllCardConfigMap();
            showAllCardForm(allCardConfig, false);
        } else if ("refreshSchemeList".equals(e.getName())) {
            // 重新初始化首页方案
            initNewPortalScheme();
        }

    }

    public void refreshGridContainer() {
        Long userId = RequestContext.get().getCurrUserId();
        // With no scheme found, the grid is cleared and only the design-mode item is shown, so the
        // user can start a layout. Any error there is logged, and the code goes on to
        // refreshGridContainer(null), which also clears the grid.
        DynamicObject schemeObj = getCurUserSuitableScheme(userId);
        try {
            if (schemeObj == null) {
                resetGridContainerLayout(null);
                showItemOnlyModify();
                return;//没有找到方案，则直接返回了
            }
        } catch (Exception e) {
            logger.info("resetGridContainerLayout error", e);
        }
        refreshGridContainer(schemeObj);
    }


    /**
     * 将页面上所有卡片配置放入页面缓存。
     * @param allCardConfigMap 页面上所有卡片配置的map
     */
    private void setAllCardConfigCache(Map<String, String> allCardConfigMap) {
        // The only writer of CACHE_ALLCARDCONFIG; the whole map is stored as one JSON string.
        String jsonStr = SerializationUtils.toJsonString(allCardConfigMap);
        this.getPageCache().put(CACHE_ALLCARDCONFIG, jsonStr);
    }

    /**
     * 获取一个新的卡片 index 索引值
     *
     * @return 新的卡片index索引值
     */
    private String getNewCardIndex() {
        // New card ids come from the ORM id generator for bos_mainpagecardconfig, so they can
        // become that entity's cardid later.
        long lNewCardId = ORM.create().genLongId("bos_mainpagecardconfig");
        return String.valueOf(lNewCardId);
    }

    /**
     * 获得页面上所有卡片的配置信息的Map
     *
     * @return 页面上所有卡片的配置信息的Map
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> getAllCardConfigMap() {
        // Each call returns a freshly deserialised map, so changes take effect only after
        // setAllCardConfigCache. An empty cache is initialised with an empty map.
        String cacheStr = this.getPageCache().get(CACHE_ALLCARDCONFIG);
        Map<String, String> allCardConfigMap = null;
        if (StringUtils.isNotEmpty(cacheStr)) {
            allCardConfigMap = (Map<String, String>) SerializationUtils.fromJsonString(cacheStr, Map.class);
        } else {
            allCardConfigMap = new HashMap<>(16);
            this.setAllCardConfigCache(allCardConfigMap);
        }
        return allCardConfigMap;
    }

    /**
     * 通过卡片Id，将卡片加入临时删除列表
     *
     * @param cardId
     *            需要删除的卡片，换句话说就是表单的专属Id
     */
    public void deleteCard(String cardId) {
        // Only marks the card. Its config and page mapping are removed in editEnd, and cancelling
        // or refreshing forgets the mark. Adding the same id twice keeps both entries.
        List<String> tempDelIds = this.getTempDelIds();
        tempDelIds.add(cardId);
        this.updateTempDelIds(tempDelIds);
    }

    /**
     * getTempDelIds
     * @return 临时删除卡片ID列表
     */
    @SuppressWarnings("unchecked")
    public List<String> getTempDelIds() {
        // An empty cache is initialised to "[]" and an empty list is returned. Callers must write
        // changes back with updateTempDelIds.
        String tempDelStr = this.getPageCache().get(CACHE_TEMPDEL);
        List<String> result;
        if (StringUtils.isEmpty(tempDelStr)) {
            result = new ArrayList<>(0);
            this.getPageCache().put(CACHE_TEMPDEL, SerializationUtils.toJsonString(result));
        } else {
            result = (List<String>) SerializationUtils.fromJsonString(tempDelStr, List.class);
        }
        return result;
    }

    /**
     * updateTempDelIds
     * @param tempDelIds 保存临时删除卡片信息
     */
    public void updateTempDelIds(List<String> tempDelIds) {
        // Replaces the whole pending-deletion list; an empty list clears it.
        this.getPageCache().put(CACHE_TEMPDEL, SerializationUtils.toJsonString(tempDelIds));
    }

    /**
     * 获得卡片Id与页面Id的map
     * @return 卡片Id与页面Id的map
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> getCardPageMap() {
        // Same pattern as getTempDelIds: the cache is initialised when empty, and a deserialised
        // copy is returned that must be written back.
        String cardPageMapStr = this.getPageCache().get(CACHE_CARDID_PAGEID_MAP);
        Map<String, String> result;
        if (StringUtils.isEmpty(cardPageMapStr)) {
            result = new HashMap<>(16);
            this.getPageCache().put(CACHE_CARDID_PAGEID_MAP, SerializationUtils.toJsonString(result));
        } else {
            result = (Map<String, String>)SerializationUtils.fromJsonString(cardPageMapStr, Map.class);
        }
        return result;
    }

    /**
     * setCardPageMap
     * @param pCardPageMap 卡片页面Map
     */
    public void setCardPageMap(Map<String, String> pCardPageMap) {
        // Overwrites the whole map; the update methods below read it, merge and then call this.
        this.getPageCache().put(CACHE_CARDID_PAGEID_MAP, SerializationUtils.toJsonString(pCardPageMap));
    }

    /**
     * updateCardIdPageIdMap
     * @param pMainFormView 主表单
     * @param cardId 卡片ID
     * @param pageId 页面ID
     */
    public static void updateCardIdPageIdMap(IFormView pMainFormView, String cardId, String pageId) {
        // Static, so it works on the page cache of whichever view is passed in, not this plugin's.
        // It reads or initialises the map, adds one entry and writes it back. An existing entry
        // for the card id is overwritten.
        IPageCache pageCache = (IPageCache) pMainFormView.getService(IPageCache.class);
        String cardPageMapStr = pageCache.get(CACHE_CARDID_PAGEID_MAP);
        Map<String, String> cardPageMap;
        if (StringUtils.isEmpty(cardPageMapStr)) {
            cardPageMap = new HashMap<>(16);
            pageCache.put(CACHE_CARDID_PAGEID_MAP, SerializationUtils.toJsonString(cardPageMap));
        } else {
            cardPageMap = (Map<String, String>)SerializationUtils.fromJsonString(cardPageMapStr, Map.class);
        }
        cardPageMap.put(cardId, pageId);
        pageCache.put(CACHE_CARDID_PAGEID_MAP, SerializationUtils.toJsonString(cardPageMap));
    }

    /**
     * updateCardPageMap
     * @param cardId 卡片ID
     * @param pageId 页面ID
     */
    public void updateCardPageMap(String cardId, String pageId) {
        // Adds or replaces one card's page id in this page's map.
        Map<String, String> cardPageMap = this.getCardPageMap();
        cardPageMap.put(cardId, pageId);
        this.setCardPageMap(cardPageMap);
    }

    /**
     * updateCardPageMap
     * @param newCardIdPageIdMap 新增卡片ID与页面ID关系Map
     */
    public void updateCardPageMap(Map<String, String> newCardIdPageIdMap) {
        // Merges many entries in one read and write; a card id already present takes the new page
        // id.
        Map<String, String> cardPageMap = this.getCardPageMap();
        cardPageMap.putAll(newCardIdPageIdMap);
        this.setCardPageMap(cardPageMap);
    }

    public void changeToDesignMode() {
        // Enters design mode, and shows the first-time guide only if entry succeeded. The grid's
        // set-as-default option is hidden first, then shown for users with the modify right when
        // the current scheme is not of the system default type.
        boolean success = toDesignMode();
        if (!success) {
            return;
        }
        showGuide();
        long userId = RequestContext.get().getCurrUserId();
        GridContainer gridContainer = (GridContainer) this.getView().getControl("gridcontainerap");
        boolean hasPerm = CardUtils.checkHasModifySchemeRight(userId);
        gridContainer.setIsDefaultVisible(false);
        if (hasPerm) {
            String curSchemeType = this.getPageCache().get("pgCache_currentSchemeType");
            if (!SchemeType.SysDefScheme.getValue().equals(curSchemeType)) {
                gridContainer.setIsDefaultVisible(true);
            }
        }
    }

    private void showGuide() {
        Long userId = RequestContext.get().getCurrUserId();
        // The guide shows once per user and page kind: field mainpage for the main page,
        // appmainpage otherwise. A user without a record gets a new one with isfirstlogin true.
        // The flag is saved before the picture view action is sent.
        DynamicObject dObj = BusinessDataServiceHelper.loadSingle("bos_user_isfirstlogin", "id,mainpage,appmainpage",
                new QFilter[]{new QFilter("user", "=", userId)});
        boolean isMainPage = CardUtils.isMainPage(this.getView());
        String fieldName = isMainPage ? "mainpage" : "appmainpage";
        if (dObj == null) {
            dObj = BusinessDataServiceHelper.newDynamicObject("bos_user_isfirstlogin");
            dObj.set("user", userId);
            dObj.set("isfirstlogin", true);

        }
        if (dObj.get(fieldName) == null || !dObj.getBoolean(fieldName)) {
            dObj.set(fieldName, Boolean.TRUE);
            SaveServiceHelper.save(dObj.getDataEntityType(), new Object[]{dObj});
            String urls[] = new String[1];
            urls[0] = "/private/card_guide_GIF.png";
            Lang lang = RequestContext.get().getLang();
            // Any language other than simplified or traditional Chinese gets the alternate image
            // path.
            if (!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)) {
                urls[0]= "/images/pc/other/card_guide_English-GIF.png-600×500.gif";
            }
            HashMap<String,Object> jo = new HashMap<>(16);
            jo.put("showToolbar", false);
            jo.put("canOperate", false);
            jo.put("urls", urls);
            jo.put("activeIndex", 0);
            jo.put("isStaticImage", true);
            IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
            proxy.addAction("showPictureView", jo);
        }
    }

    public void trigger() {
        // Reloads the best scheme and rebinds the scheme selector, the same pair
        // afterCreateNewData runs.
        refreshGridContainer();
        initNewPortalScheme();
    }

    public void editEnd(SchemeType schemeType, String layout, Long modifyCurSchemeId) {
        // Pending deletions are applied to the card config and card-page caches before saving, and
        // the pending list is cleared. The caches change even when the save then fails. On success
        // the cards reopen in normal mode and design mode ends. Deleted-card handling and the
        // selector refresh run in both cases.
        Map<String, String> allCardConfigMap = getAllCardConfigMap();

        // 临时删除集合，和删除相关的卡片
        final Map<String, String> deletedCardConfigMap = new HashMap<>(16);

        List<String> tempDelIds = this.getTempDelIds();
        Map<String, String> cardPageMap = getCardPageMap();
        for (String tempDelId : tempDelIds) {
            // Removing an id that is not in the map stores a null config; doQingThing skips null
            // entries.
            String cardConfig = allCardConfigMap.remove(tempDelId);
            deletedCardConfigMap.put(tempDelId, cardConfig);
            // 将页面中相关信息删除
            cardPageMap.remove(tempDelId);
        }
        this.setAllCardConfigCache(allCardConfigMap);
        this.setCardPageMap(cardPageMap);
        //清空临时删除缓存
        this.updateTempDelIds(new ArrayList<>());
        CardUtils cardUtils = new CardUtils(this.getView(), this.getPageCache(), this.getModel(), logger);
        // A null modifyCurSchemeId passes no scheme id to CardUtils.saveMainPageInfo. Callers pass
        // null for every save as a new scheme.
        boolean result = cardUtils.saveMainPageInfo(schemeType, layout, allCardConfigMap, modifyCurSchemeId, null);

        if (result) {
            // 重新显示一遍卡片
            this.showAllCardForm(allCardConfigMap, false);

            GridContainer gridContainer = (GridContainer) this.getView().getControl("gridcontainerap");
            gridContainer.setDesignMode(false);
            this.showItemControl(Boolean.TRUE);

            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "GridContainerPlugin_11", BOS_PORTAL_PLUGIN));
        }

        doOtherThing(deletedCardConfigMap);
        // 需要把界面上的下拉框刷一次
        initNewPortalScheme();
    }

    private void doFinish(String layout, boolean isSetDefault) {
        // Stored before any dialog, because confirmCallBack reads the layout back from this key
        // when the user answers.
        this.getPageCache().put("pgCache_grid_layout", layout);

        if (isSetDefault) {
            List<DynamicObject> schemeDatas = getCurrentUserScheme(SchemeType.SysDefScheme);
            List<DynamicObject> sysschemes = schemeDatas.stream().filter(data -> data.getBoolean("sysscheme")).collect(Collectors.toList());
            String msg;
            // Message choice, checked in order. Two or more global schemes give the disable-others
            // warning. Otherwise one system scheme among them gives the replace-system warning.
            // Anything else gives the plain confirm. Every branch answers through
            // CONFIRMCALLBACKID_SET_DEFAULT.
            if (schemeDatas.size() > 1) {
                msg = String.format(ResManager.loadKDString("您已有多个%1$s，另存后将禁用其他%2$s，确定要操作吗？", "GridContainerPlugin_18",BOS_PORTAL_PLUGIN),
                        SchemeType.SysDefScheme.getName(), SchemeType.SysDefScheme.getName());
            } else if (sysschemes.size() == 1) {
                msg = ResManager.loadKDString("确认将当前方案另存为全局方案吗？原有的全局方案将被禁用，请确认操作。", "GridContainerPlugin_31", BOS_PORTAL_PLUGIN);
            } else {
                msg = ResManager.loadKDString("确认将当前方案设为全局方案吗？", "GridContainerPlugin_3", BOS_PORTAL_PLUGIN);
            }
            this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(
                        CONFIRMCALLBACKID_SET_DEFAULT, this));
            return;
        }

        String curSchemeType = this.getPageCache().get("pgCache_currentSchemeType");
        String curSchemeId = this.getPageCache().get("pgCache_currentScheme");
        Long schemeId = null;
        if (curSchemeId != null) {
            schemeId = Long.parseLong(curSchemeId);
        }

        // Only system-default and group schemes need a decision. Personal schemes, or no cached
        // type, are saved straight away as the user's personal scheme with the cached id.
        if (isSysOrGroupShemeType(curSchemeType)) {
            Long userId = RequestContext.get().getCurrUserId();
            boolean hasModifyPerm = CardUtils.checkHasModifySchemeRight(userId);
            // 可直接编辑的两种情况：具备全局方案修改权限的情况下，编辑的是全局方案；当前方案是自己之前定制过的方案，可再次定制。
            boolean isOwner = CardUtils.checkCurSchemeOwner(userId, schemeId);
            boolean isEdit = CardUtils.checkCurSchemeIsEdit(schemeId);
            // The user may choose between overwrite and personal save when they own the scheme, or
            // when they have the modify right and the scheme is editable. A group scheme under the
            // outside admin also qualifies.
            if (isOwner || (hasModifyPerm && isEdit) || (SchemeType.GroupScheme.getValue().equals(curSchemeType)
                && CardUtils.isOutAdmin())) {
                Map<Integer, String> btnNameMaps = new HashMap<>(16);
                btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("个性方案", "GridContainerPlugin_5", BOS_PORTAL_PLUGIN));
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "GridContainerPlugin_6", BOS_PORTAL_PLUGIN));

                MessageBoxOptions options = MessageBoxOptions.YesNoCancel;
                // 查看当前方案是否为系统方案
                boolean isSysScheme = checkIsSysScheme(curSchemeId);
                // For a system scheme, Yes is labelled with the global scheme name and saves a new
                // global scheme after disabling the old ones. Otherwise Yes overwrites the current
                // scheme.
                if (isSysScheme) {
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), SchemeType.SysDefScheme.getName());
                    String msg = ResManager.loadKDString("请选择保存为个性方案或全局方案，如保存为新的全局方案，原有的全局方案将被禁用。", "GridContainerPlugin_32", BOS_PORTAL_PLUGIN);
                    this.getView().showConfirm(msg, "", options,
                            ConfirmTypes.Save, new ConfirmCallBackListener(
                                    CONFIRMCALLBACKID_SYSSCHEME_OR_NEWCUSTOM, this), btnNameMaps);
                } else {
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("当前方案", "GridContainerPlugin_4", BOS_PORTAL_PLUGIN));
                    String msg = ResManager.loadKDString("保存当前方案还是另存为个性化方案？", "GridContainerPlugin_7", BOS_PORTAL_PLUGIN);
                    this.getView().showConfirm(msg, "", options,
                            ConfirmTypes.Save, new ConfirmCallBackListener(
                                    CONFIRMCALLBACKID_MODIFY_OR_NEWCUSTOM, this), btnNameMaps);
                }
            } else {
                // Without the modify right but with an editable scheme, the layout goes to a
                // personal scheme. The user is asked to confirm only when a personal scheme
                // already exists.
                if (!hasModifyPerm && isEdit) {
                    // 无修改权限但方案可编辑，保存为个性方案
                    List<DynamicObject> schemeDatas = getCurrentUserScheme(SchemeType.UserScheme);
                    if (CollectionUtils.isEmpty(schemeDatas)) {
                        editEnd(SchemeType.UserScheme, layout, null);
                    } else {
                        Map<Integer, String> btnNameMaps = new HashMap<>(16);
                        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "GridContainerPlugin_12", BOS_PORTAL_PLUGIN));
                        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "GridContainerPlugin_6", BOS_PORTAL_PLUGIN));
                        MessageBoxOptions options = MessageBoxOptions.OKCancel;
                        String msg = ResManager.loadKDString("保存方案将替换已有的个性方案，是否确认保存？", "GridContainerPlugin_13", BOS_PORTAL_PLUGIN);
                        this.getView().showConfirm(msg, "", options,
                                ConfirmTypes.Save, new ConfirmCallBackListener(
                                        CONFIRMCALLBACKID_MODIFY_CUSTOM, this), btnNameMaps);
                    }
                } else if (hasModifyPerm) {
                    // With the modify right but neither ownership nor editability, the current
                    // global or group scheme is overwritten directly.
                    editEnd(SchemeType.getSchemeType(curSchemeType), layout, schemeId);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("无首页方案权限，无法调整布局。", "GridContainerPlugin_28", BOS_PORTAL_PLUGIN));
                }
            }
        } else {
            editEnd(SchemeType.UserScheme, layout, schemeId);
        }
    }

    private boolean isSysOrGroupShemeType(String curSchemeType) {
        // True only for the system default or group type values; null or other values give false.
        return SchemeType.SysDefScheme.getValue().equals(curSchemeType)
                || SchemeType.GroupScheme.getValue().equals(curSchemeType);
    }

    private void doOtherThing(Map<String, String> deletedCardConfigMap) {
        // 处理被删除卡片的后续事项
        doQingThing(deletedCardConfigMap);
    }

    private void doQingThing(Map<String, String> deletedCardConfigMap){
        // Collects deleted cards of type bos_card_qing and makes one batched
        // removeCardFromHomepage service call, keyed by card id. No call is made when there are
        // none.
        Map<String, String> deletedQingCardConfig = new HashMap<>(16);
        for (Map.Entry<String, String> entry : deletedCardConfigMap.entrySet()) {
            String cardConfigJson = entry.getValue();
            if(cardConfigJson==null){
                continue;
            }
            Map<String, String> oneCardConfigMap = SerializationUtils.fromJsonString(cardConfigJson,
                    Map.class);
            String cardType = oneCardConfigMap.get("cardType");
            if ("bos_card_qing".equals(cardType)) {
                deletedQingCardConfig.put(entry.getKey(), cardConfigJson);
            }
        }
        if (deletedQingCardConfig.size() > 0) {
            DispatchServiceHelper.invokeBOSService("qing", "QingService",
                    "removeCardFromHomepage", new Object[] { deletedQingCardConfig });
        }
    }

    /**
     * 点界面上的"取消"，也要全刷
     */
    public void editCancel() {
        //清空临时删除缓存
        this.updateTempDelIds(new ArrayList<>());
        // Cancelling drops the pending deletions, restores the normal menu and reloads the scheme,
        // which discards every unsaved layout change.
        this.showItemControl(Boolean.TRUE);

        this.refreshGridContainer();
    }

    @Deprecated
    public void dynamicAddCards(String cardType, List<CardInfo> cardInfoList, IFormView view) {
        boolean isNull = StringUtils.isEmpty(cardType) || cardInfoList == null || cardInfoList.isEmpty() || view == null;
        if (isNull) {
            return;
        }

        List<String> typeList = new ArrayList<>();
        typeList.add("bos_card_quicklaunch");
        typeList.add("bos_card_billstats");
        typeList.add("bos_card_billstats_list");
        typeList.add("bos_card_yzj_subscribe");
        typeList.add("bos_card_workflow");
        typeList.add("bos_card_qing");
        typeList.add("bos_card_custom");
        typeList.add("bos_card_usercenter");
        if (!typeList.contains(cardType)) {
            return;
        }
        // With no main view, as when previewing in the designer, the user is told to open the form
        // from the menu.
        IFormView mainView = view.getMainView();
        if (mainView == null) {
            view.showMessage(ResManager.loadKDString("当前页面下无法获取到首页的FormView，设计器中预览表单会出现此情况，请前往菜单访问当前表单。",
                    "GridContainerPlugin_8", BOS_PORTAL_PLUGIN));
            return;
        }
        IPageCache mainPageCache = (IPageCache)mainView.getService(IPageCache.class);
        CardUtils cardUtils = new CardUtils(mainView, mainPageCache, mainView.getModel(), logger);
        String layoutStr = CardUtils.getNewLayoutInMainpageCache(mainView);
        cardUtils.saveMainPageInfo(SchemeType.UserScheme, layoutStr, SerializationUtils.fromJsonString(mainPageCache.get("cache_allCardConfig"), Map.class),
                null, null);
        Long userId = RequestContext.get().getCurrUserId();
        String curSchemeId = (String) mainPageCache.get("pgCache_currentScheme");
        DynamicObject layoutObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(curSchemeId), "portal_scheme");
        if (layoutObj == null) {
            // If the cached scheme id no longer loads, the user's personal scheme created by this
            // user is used instead.
            layoutObj = BusinessDataServiceHelper.loadSingle("portal_scheme", "layout,user,pagetype,schemetype,modifier,modifytime",
                    new QFilter[]{new QFilter("creator", "=", userId), new QFilter("schemetype", "=", SchemeType.UserScheme.getValue())});
        }
        //更新layout和user字段
        StringBuilder layout = new StringBuilder(layoutObj.getString("layout"));
        List<Long> cardIdList = addCardsToLayout(layout, cardInfoList);
        layoutObj.set("layout", layout.toString());
        layoutObj.set("user", userId);
        layoutObj.set("pagetype", CardUtils.PAGETYPE_MAINPAGE);
        layoutObj.set("isedit", Boolean.TRUE);
        layoutObj.set("modifier", userId);
        layoutObj.set("modifytime", TimeServiceHelper.now());
        SaveServiceHelper.save(layoutObj.getDataEntityType(), new Object[]{layoutObj});

        //新建config
        DynamicObject[] cardsConfig = new DynamicObject[cardInfoList.size()];
        for (CardInfo cardInfo : cardInfoList) {
            String configStr = SerializationUtils.toJsonString(cardInfo.getConfig());
            DynamicObject newDObj = BusinessDataServiceHelper.newDynamicObject("bos_mainpagecardconfig");
            // Card ids are matched to cards by list position, the same order addCardsToLayout
            // generated them in.
            newDObj.set("cardid", cardIdList.get(cardInfoList.indexOf(cardInfo)));
            newDObj.set("user", userId);
            newDObj.set("cardtype", cardType);
            newDObj.set("config", configStr);
            newDObj.set("mainpagelayout", layoutObj.getLong("id"));
            cardsConfig[cardInfoList.indexOf(cardInfo)] = newDObj;
        }
        SaveServiceHelper.save(cardsConfig);
        GridContainer grid = (GridContainer) mainView.getControl(CTRL_GRIDCONTAINER);
        grid.triggerContainer();
        view.sendFormAction(mainView);
    }

    private List<Long> addCardsToLayout(StringBuilder layout, List<CardInfo> cardInfoList) {
        // Card ids are reserved in one batch. Each card is placed against the layout as it stands
        // after the earlier cards were added. Example: two 4-by-1 cards get two different free
        // cells. The builder's content is replaced in place, so the caller sees the new layout.
        String layoutStr = layout.toString();
        List<Long> cardIdList = new ArrayList<>(cardInfoList.size());
        // 批量获取id
        long[] newCardIds = ORM.create().genLongIds("bos_mainpagecardconfig", cardInfoList.size());
        int i = 0;
        for (CardInfo cardInfo : cardInfoList) {
            List<Map<String,Object>> cardList = SerializationUtils.fromJsonString(layoutStr, List.class);
            int w = cardInfo.getW();
            int h = cardInfo.getH();
            HashMap<String, Object> cardConfig = CardUtils.getLayoutForNewCard(layoutStr, w, h);
            Map<String, Object> newCard = new HashMap<>(16);
            newCard.put("x", cardConfig.get("x"));
            newCard.put("y", cardConfig.get("y"));
            newCard.put("w", cardConfig.get("w"));
            newCard.put("h", cardConfig.get("h"));
            //新建id
            long newCardId = newCardIds[i];
            newCard.put("i", String.valueOf(newCardId));
            newCard.put("moved", Boolean.FALSE);
            newCard.put("static", Boolean.FALSE);
            cardList.add(newCard);
            cardIdList.add(newCardId);
            layoutStr = SerializationUtils.toJsonString(cardList);
            i++;
        }
        layout = layout.replace(0, layout.length(), layoutStr);
        return cardIdList;
    }

    private void initNewPortalScheme() {
        // Only for the new portal form. It hides the float menu and sets the grid's nested s, p, r
        // metadata to "0px". Then it pushes the scheme info, the edit-hidden flag and the
        // switch-hidden flag to the client control. getPortalSchemeInfo must run before
        // hideSchemeSwitch, because it stores schemeSize, which hideSchemeSwitch reads. Any error
        // is only logged.
        try {
            if (this.isNewPortal()) {
                this.getView().setVisible(false, FLOATMENU_PANEL, "floatmenupanelap");
                Map<String, Object> r = new HashMap<>(16);
                r.put("r", "0px");
                Map<String, Object> p = new HashMap<>(16);
                p.put("p", r);

                Map<String, Object> s = new HashMap<>(16);
                s.put("s", p);

                this.getView().updateControlMetadata("gridcontainerap", s);

                IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
                proxy.setFieldProperty("gridcontainerap", "portalScheme", getPortalSchemeInfo(false));
                proxy.setFieldProperty("gridcontainerap", "hideSchemeEdit", !checkCanEditAndShowTip(false));
                proxy.setFieldProperty("gridcontainerap", "hideSchemeSwitch", hideSchemeSwitch());

            }
        } catch (Exception e) {
            logger.info("initNewPortalScheme error", e);
        }
    }

    // 获取首页方案信息
    private Map<String, Object> getPortalSchemeInfo(boolean showTip) {
        // Builds the selector payload: grouped visible schemes, default and selected ids, save
        // permission, editability and the save-as options. A null default id becomes the string
        // "null" through concatenation. saveSTList stays null when the scheme is not editable.
        Map<String, Object> schemeMap = new HashMap<>(16);
        // 当前方案
        String currentSchemeId = this.getPageCache().get("pgCache_currentScheme");
        // 方案组
        schemeMap.put("schemeGroup", getUserAvailSchemesGroup());
        // 默认方案
        schemeMap.put("defaultSchemeId", getDefaultScheme() + "");
        // 当前方案
        schemeMap.put("selectedSchemeId", currentSchemeId);
        // 当前人是否有【创建、另存】权限
        schemeMap.put("canSave", canSave());
        // 当前方案是否可编辑
        boolean editable = checkCanEditAndShowTip(showTip);
        schemeMap.put("editable", editable);

        List<Map<String, String>> saveList = null;
        if (editable) {
            // 另存权限列表
            saveList = getSaveList();
        }

        schemeMap.put("saveSTList", saveList);

        return schemeMap;
    }

    // 是否可以保存方案
    private boolean canSave() {
        // Users may never save a system scheme. Users with the modify right may save any other
        // scheme. Without it, only the scheme's owner may, and with no current scheme the answer
        // is true.
        String curSchemeId = this.getPageCache().get("pgCache_currentScheme");
        boolean isSysScheme = checkIsSysScheme(curSchemeId);
        if (isSysScheme) {
            // 系统方案不可保存
            return false;
        }
        Long useId = RequestContext.get().getCurrUserId();
        boolean hasPerm = CardUtils.checkHasModifySchemeRight(useId);
        // 当前选中方案的所有者为当前用户才可操作（当没有首页权限时）
        if (!hasPerm && curSchemeId != null) {
            return CardUtils.checkCurSchemeOwner(useId, Long.valueOf(curSchemeId));
        }
        return true;
    }

    // 获取用户可见的方案列表
    private List<Map<String, Object>> getUserAvailSchemesGroup() {
        // Groups visible schemes by numeric schemetype and emits the groups in schemeTypes order.
        // Only personal schemes are marked deletable, and every scheme may be set as default. The
        // total count is cached as schemeSize for hideSchemeSwitch. Example: 2 user schemes and 1
        // system scheme give schemeSize "3" and two groups.
        List<QFilter> filters = CardUtils.getCurrentUserSchemeFilters(getView());
        DynamicObjectCollection schemeList = QueryServiceHelper.query("portal_scheme",
                "id, number, name, schemetype, ispreset, creator", filters.toArray(new QFilter[0]));
        if (schemeList == null) {
            return null;
        }
        this.getPageCache().put("schemeSize", schemeList.size() + "");
        Map<Integer, List<DynamicObject>> schemeDataGroup =
                schemeList.stream().collect(Collectors.groupingBy(data -> data.getInt("schemetype")));
        // 按方案类型分组
        List<Map<String, Object>> schemeGroupList = new ArrayList<>();
        for (String schemeType : schemeTypes) {
            Integer type = Integer.valueOf(schemeType);
            List<DynamicObject> schemes = schemeDataGroup.get(type);
            if (CollectionUtils.isEmpty(schemes)) {
                continue;
            }
            Map<String, Object> schemeGroup = new HashMap<>(16);
            schemeGroup.put("type", type);
            schemeGroup.put("name", SchemeType.getSchemeType(type + "").getName());
            List<Map<String, Object>> schemeDataList = new ArrayList<>(schemes.size());
            for (DynamicObject dy : schemes) {
                Map<String, Object> schemeDataMap = new HashMap<>(16);
                schemeDataMap.put("name", dy.getString("name"));
                schemeDataMap.put("id", dy.getString("id"));
                schemeDataMap.put("canDelete", SchemeType.getSchemeType(type + "") == SchemeType.UserScheme);
                schemeDataMap.put("canSetAsDefault", true);
                schemeDataList.add(schemeDataMap);
            }
            schemeGroup.put("items", schemeDataList);
            schemeGroupList.add(schemeGroup);
        }
        return schemeGroupList;
    }


    // 获取默认方案
    private Long getDefaultScheme() {
        // Same lookup of the app, entity and page type as step 3 of getCurUserSuitableScheme;
        // returns null when no default is set.
        String bizAppId = CardUtils.getAppIdFromView(this.getView());
        String entityId = this.getView().getEntityId();
        String pageType = CardUtils.getPageType(this.getView());
        return CardUtils.getDefaultSchemeId(pageType, bizAppId, entityId, getView());
    }

    // 获取另存列表
    private List<Map<String, String>> getSaveList() {
        // The outside admin is offered only the group type. Users with the modify right get
        // global, unless the current scheme is global and not a system one, plus group. Personal
        // is added when the current scheme is not personal and is editable or owned by the user.
        // Example: a user without the right who owns the current group scheme gets only personal.
        List<Map<String, String>> saveList = new ArrayList<>();

        if (CardUtils.isOutAdmin()) {
            saveList.add(buildSaveMap(SchemeType.GroupScheme.getValue(), SchemeType.GroupScheme.getName()));
        } else {
            long userId = RequestContext.get().getCurrUserId();
            String currentSchemeType = this.getPageCache().get("pgCache_currentSchemeType");
            String currentSchemeId = this.getPageCache().get("pgCache_currentScheme");
            // 是否有首页相关权限
            boolean hasPerm = CardUtils.checkHasModifySchemeRight(userId);
            if (hasPerm) {
                // 当前为系统预置方案，或当前方案类型不是全局方案时，可另存为全局方案
                if (checkIsSysScheme(currentSchemeId) || !SchemeType.SysDefScheme.getValue().equals(currentSchemeType)) {
                    saveList.add(buildSaveMap(SchemeType.SysDefScheme.getValue(), SchemeType.SysDefScheme.getName()));
                }
                // 有权限时总可另存为群组方案
                saveList.add(buildSaveMap(SchemeType.GroupScheme.getValue(), SchemeType.GroupScheme.getName()));
            }

            boolean editable = false;
            boolean isOwner = false;
            if (currentSchemeId != null) {
                Long schemeId = Long.valueOf(currentSchemeId);
                // 当前方案可编辑，或者当前用户是该方案所有者，才能将该方案作为【另存来源】
                editable = CardUtils.checkCurSchemeIsEdit(schemeId);
                isOwner = CardUtils.checkCurSchemeOwner(userId, schemeId);
            }
            // 当前不是个性方案，且方案可编辑或为本人所有时，可另存为个性方案
            boolean allowPerson = !SchemeType.UserScheme.getValue().equals(currentSchemeType) && (editable || isOwner);
            if (allowPerson) {
                saveList.add(buildSaveMap(SchemeType.UserScheme.getValue(), SchemeType.UserScheme.getName()));
            }
        }
        return saveList;
    }

    /**
     * Entry shape the client expects for a save-as option: the scheme type value and its display
     * name.
     */
    private Map<String, String> buildSaveMap(String type, String name) {
        Map<String, String> saveMap = new HashMap<>(16);
        saveMap.put("type", type);
        saveMap.put("name", name);
        return saveMap;
    }

    private boolean toDesignMode() {
        // Refuses with a tip when the scheme may not be edited. Otherwise it switches the grid and
        // menu to design mode and reopens every card with ifDesignMode "1".
        if (!this.checkCanEditAndShowTip(true)) {
            return false;
        }
        GridContainer gridContainer = (GridContainer) this.getView().getControl("gridcontainerap");
        gridContainer.setDesignMode(true);
        this.showItemControl(Boolean.FALSE);
        this.showAllCardForm(this.getAllCardConfigMap(), true);
        return true;
    }

    private boolean checkIsSysScheme(String schemeId) {
        // Null or non-numeric ids count as not system, so pages without a scheme are treated as
        // editable here.
        if (StringUtils.isNumeric(schemeId)) {
            DynamicObject schemeObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(schemeId), "portal_scheme", "id,sysscheme");
            if (schemeObj != null) {
                return schemeObj.getBoolean("sysscheme");
            }
        }
        return false;
    }

    private void switchScheme(String schemeId) {
        // Selecting the scheme already shown does nothing. A scheme outside the user's visible
        // range is reported as missing, without loading it. A disabled one is refused. An enabled
        // one is shown and the selector rebound.
        String curSchemeId = this.getPageCache().get("pgCache_currentScheme");
        // 如果点的方案就是当前的方案，跳过
        if (Objects.equals(curSchemeId, schemeId)) {
            return;
        }
        // 从缓存取数据
        Long switchSchemeId = Long.valueOf(schemeId);
        DynamicObject schemeObj = isUserAvailScheme(switchSchemeId)
                ? BusinessDataServiceHelper.loadSingleFromCache(switchSchemeId, "portal_scheme")
                : null;
        if (schemeObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("首页方案不存在，无法切换。", "GridContainerPlugin_23", BOS_PORTAL_PLUGIN));
            return;
        }
        boolean enable = schemeObj.getBoolean("enable");
        if (enable) {
            this.refreshGridContainer(schemeObj);
            initNewPortalScheme();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("首页方案已被禁用，无法切换。", "GridContainerPlugin_22", BOS_PORTAL_PLUGIN));
        }
    }

    // 判断方案是否在当前用户可见的方案范围内
    private boolean isUserAvailScheme(long schemeId) {
        // Adds an id filter to the user's visible-range filters; true when the query returns at
        // least one row.
        List<QFilter> filters = CardUtils.getCurrentUserSchemeFilters(getView());
        filters.add(new QFilter("id", "=", schemeId));
        DynamicObjectCollection schemes = QueryServiceHelper.query("portal_scheme", "id",
                filters.toArray(new QFilter[0]));
        return schemes != null && !schemes.isEmpty();
    }

    private void setDefaultScheme(String schemeId) {
        // Stores the scheme as the default for this page type, app and entity, then rebinds the
        // selector so the default marker moves.
        if (StringUtils.isEmpty(schemeId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("首页方案不存在，无法设为默认。", "GridContainerPlugin_10", BOS_PORTAL_PLUGIN));
            return;
        }
        String bizAppId = CardUtils.getAppIdFromView(this.getView());
        String entityId = this.getView().getEntityId();
        String pageType = CardUtils.getPageType(this.getView());

        CardUtils.setDefaultMainPageLayout(Long.parseLong(schemeId), pageType, bizAppId, entityId);
        this.getView().showSuccessNotification(ResManager.loadKDString("设置默认方案成功。", "GridContainerPlugin_9", BOS_PORTAL_PLUGIN));
        // 设默认完成，刷一次方案绑定
        initNewPortalScheme();
    }

    private void deleteSchemeBefore(String schemeId) {
        // Deletion is allowed only for a personal, non-preset scheme whose creator id, compared as
        // text, is the current user. The scheme currently shown is refused. The id waits in the
        // page cache until the confirm answer reaches deleteScheme.
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(schemeId), "portal_scheme");
        boolean ispreset = scheme.getBoolean("ispreset");
        DynamicObject creatorDy = scheme.getDynamicObject("creator");
        String creator = "";
        if (creatorDy != null) {
            creator = creatorDy.getString("id");
        }
        String schemeType = scheme.getString("schemetype");
        // 要删除的方案是个性方案，而且不为系统预置，创建人为当前用户才可删除。
        boolean isUserScheme = SchemeType.getSchemeType(schemeType) == SchemeType.UserScheme;
        boolean canDelete = isUserScheme && !ispreset && creator.equals(userId + "");
        if (canDelete) {
            String curSchemeId = this.getPageCache().get("pgCache_currentScheme");
            if (schemeId.equals(curSchemeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("个性方案正在使用，无法删除。", "GridContainerPlugin_21", BOS_PORTAL_PLUGIN));
                return;
            }
            this.getPageCache().put(DELETE_USER_SCHEME_ID, schemeId);
            Map<Integer, String> btnNameMaps = new HashMap<>(16);
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "GridContainerPlugin_12", BOS_PORTAL_PLUGIN));
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "GridContainerPlugin_6", BOS_PORTAL_PLUGIN));

            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            this.getView().showConfirm(ResManager.loadKDString("个性方案删除后不可恢复，确定要删除吗？", "GridContainerPlugin_15", BOS_PORTAL_PLUGIN), "", options, ConfirmTypes.Save,
                    new ConfirmCallBackListener(CONFIRMCALLBACKID_DELETE_USER, this), btnNameMaps);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("当前页面只能删除个性方案。", "GridContainerPlugin_20", BOS_PORTAL_PLUGIN));
        }
    }

    private void deleteScheme() {
        // Reads the id stored by deleteSchemeBefore; on success the selector is rebound so the
        // deleted scheme drops out of the list.
        String schemeId = this.getPageCache().get(DELETE_USER_SCHEME_ID);
        boolean result = doDeleteScheme(Long.valueOf(schemeId));
        if (result) {
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "GridContainerPlugin_16", BOS_PORTAL_PLUGIN));
            this.initNewPortalScheme();
        }
    }

    private void saveCurrentScheme(String layout) {
        // canSave applies the system-scheme and ownership rules before any write. A cached scheme
        // is overwritten with its own type. Without one, the save goes through the personal
        // save-as path and its confirmations.
        boolean hasPerm = canSave();

        if (!hasPerm) {
            this.getView().showTipNotification(ResManager.loadKDString("无当前方案修改权限。", "GridContainerPlugin_17", BOS_PORTAL_PLUGIN));
            return;
        }
        String schemeId = this.getPageCache().get("pgCache_currentScheme");
        String schemeType = this.getPageCache().get("pgCache_currentSchemeType");
        if (schemeId != null && schemeType != null) {
            this.editEnd(SchemeType.getSchemeType(schemeType), layout, Long.valueOf(schemeId));
        } else {
            // 没有已保存的方案，按照个人方案处理
            saveAsScheme(layout, SchemeType.UserScheme);
        }
    }

    private void saveAsSchemeType(String type, String layout) {
        // System and personal types go through saveAsScheme. The group type opens the save-as form
        // instead. Any other type value does nothing.
        SchemeType schemeType = SchemeType.getSchemeType(type);
        if (SchemeType.SysDefScheme == schemeType
            || SchemeType.UserScheme == schemeType) {
            saveAsScheme(layout, schemeType);
        } else if (SchemeType.GroupScheme == schemeType) {
            showGroupSchemeSaveAs();
        }
    }

    private void showGroupSchemeSaveAs() {
        final FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("pc_main_scheme_saveas");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(fsp);
    }

    private void saveAsScheme(String layout, SchemeType schemeType) {
        // The layout is cached before any dialog for confirmCallBack. No existing scheme of the
        // type saves at once. Exactly one asks to overwrite, or to replace a system scheme. More
        // than one warns that the others will be disabled. Example: two personal schemes lead to
        // CONFIRMCALLBACKID_DISABLE_ALLCUSTOM.
        List<DynamicObject> schemeDatas = getCurrentUserScheme(schemeType);
        this.getPageCache().put("pgCache_grid_layout", layout);

        if (CollectionUtils.isEmpty(schemeDatas)) {
            this.editEnd(schemeType, layout, null);
        } else if (schemeDatas.size() == 1) {

            Map<Integer, String> btnNameMaps = new HashMap<>(16);
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "GridContainerPlugin_12", BOS_PORTAL_PLUGIN));
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "GridContainerPlugin_6", BOS_PORTAL_PLUGIN));

            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            DynamicObject schemeObj = schemeDatas.get(0);
            boolean isSysScheme = schemeObj.getBoolean("sysscheme");
            if (isSysScheme) {
                this.getView().showConfirm(
                        String.format(ResManager.loadKDString("另存为新的全局方案，原有的全局方案将被禁用，请确认操作。", "GridContainerPlugin_33", BOS_PORTAL_PLUGIN), schemeType.getName()), "",
                        options, ConfirmTypes.Save,
                        new ConfirmCallBackListener(getSingleCallBackId(schemeType), this), btnNameMaps);
            } else {
                this.getView().showConfirm(
                        String.format(ResManager.loadKDString("您已有%s，确定要覆盖它吗？", "GridContainerPlugin_19", BOS_PORTAL_PLUGIN), schemeType.getName()), "",
                        options, ConfirmTypes.Save,
                        new ConfirmCallBackListener(getSingleCallBackId(schemeType), this), btnNameMaps);
            }
        } else {
            Map<Integer, String> btnNameMaps = new HashMap<>(16);
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "GridContainerPlugin_12", BOS_PORTAL_PLUGIN));

            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "GridContainerPlugin_6", BOS_PORTAL_PLUGIN));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = String.format(ResManager.loadKDString("您已有多个%1$s，另存后将禁用其他%2$s，确定要操作吗？", "GridContainerPlugin_18", BOS_PORTAL_PLUGIN), schemeType.getName(), schemeType.getName());
            this.getView().showConfirm(msg, "", options,
                    ConfirmTypes.Save, new ConfirmCallBackListener(getMulitCallBackId(schemeType), this), btnNameMaps);
        }
    }

    /**
     * Sets enable to 0 on every given scheme and saves them in one update call; null or empty
     * input does nothing.
     */
    private void disableScheme(List<DynamicObject> schemeDatas) {
        if (CollectionUtils.isEmpty(schemeDatas)) {
            return;
        }
        schemeDatas.forEach(scheme -> scheme.set("enable", 0));
        SaveServiceHelper.update(schemeDatas.toArray(new DynamicObject[0]));
    }

    private String getSingleCallBackId(SchemeType schemeType) {
        // Maps the single-existing-scheme case to its confirm id. Types other than system and
        // personal get "", which matches no case in confirmCallBack.
        String callBackId = "";
        if (SchemeType.SysDefScheme == schemeType) {
            callBackId = CONFIRMCALLBACKID_MODIFY_SYS;
        } else if (SchemeType.UserScheme == schemeType) {
            callBackId = CONFIRMCALLBACKID_MODIFY_CUSTOM;
        }
        return callBackId;
    }

    private String getMulitCallBackId(SchemeType schemeType) {
        // Same mapping for the several-existing-schemes case, which leads to
        // saveAsSchemeWithDisable.
        String callBackId = "";
        if (SchemeType.SysDefScheme == schemeType) {
            callBackId = CONFIRMCALLBACKID_DISABLE_ALLSYS;
        } else if (SchemeType.UserScheme == schemeType) {
            callBackId = CONFIRMCALLBACKID_DISABLE_ALLCUSTOM;
        }
        return callBackId;
    }

    private List<DynamicObject> getCurrentUserScheme(SchemeType schemeType) {
        // Lists this view's schemes of the given type that belong to the current user, as chosen
        // by CardUtils. Their count drives which confirmation is shown.
        return CardUtils.getCurrentUserScheme(schemeType, this.getView());
    }

    private boolean hideSchemeSwitch() {
        // Hides the switcher when the count is missing or at most 1. Example: "1" hides it and "2"
        // shows it. The count is written by getUserAvailSchemesGroup, which must run first.
        String schemeSize = this.getPageCache().get("schemeSize");
        // 如果该业务场景下，只有1个方案，隐藏方案切换的选择组件
        return  schemeSize == null || Integer.parseInt(schemeSize) <= 1;
    }
}
