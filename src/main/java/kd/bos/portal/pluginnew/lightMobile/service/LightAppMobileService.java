/*
 * Drives several mobile light-app forms from one helper. These are a home grid and a manage list
 * rendered from enabled mobile_light_app records, a detail page that deletes a record, a modify
 * page that edits name, icon and target, an icon picker, and a step-by-step picker that goes from
 * cloud to app to group to page. The constructor takes a form's view, model and page cache, and
 * the public entry points take a type string that selects the branch for control lookup, clicks,
 * closed callbacks and property changes. Dynamically built panels get keys derived from record
 * ids. Those keys, render counters, chosen ids and chosen images are kept in the page cache so
 * later events can bind and resolve clicks. Pickers report back through returnDataToParent and the
 * opener's close callback ids.
 */
package kd.bos.portal.pluginnew.lightMobile.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.portal.util.DevportalUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.pluginnew.lightMobile.pojo.PageDataInfo;
import kd.bos.portal.pluginnew.lightMobile.pojo.PageFormInfo;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.url.UrlService;

import org.apache.commons.lang3.StringUtils;

/**
 * 轻应用，微应用列表
 *
 */
public class LightAppMobileService {

    public static final String LABELCLOSE = "labelclose";
    /**
     * Columns loaded for each enabled light-app record; the sort is by id in loadDataArrayFromDB.
     * formnum and pcformnum hold either a form number or a URL text, depending on formtype.
     */
    private static final String SELECT_CLOUNM = "formnum,appnum,appname,iconurl,formtype,pcformnum";
    private static final String FORMNUM = "formnum";
    private static final String FORM_NAME = "formName";
    private static final String APP_NAME = "appname";
    private static final String ICON_URL = "iconurl";
    private static final String FORM_TYPE = "formtype";
    private static final String MOBILE_LIGHT_APP = "mobile_light_app";
    private static final String MOBILE_LIGHT_APP_MANAGE = "mobile_light_app_manage";
    private static final String MOBILE_LIGHT_APP_SHOW = "mobile_light_app_show";
    private static final String MOBILE_LIGHT_APP_MODIFY = "mobile_light_app_modify";
    private static final String MOBILE_LIGHT_APP_ICON = "mobile_light_app_icon";
    private static final String MOBILE_LIGHT_APP_PAGE = "mobile_light_app_page";
    private static final String MOBILE_LIGHT_APP_HOME = "mobile_light_app_home";
    private static final String FLEX_CONTENT = "flexcontent";
    private static final String ROW = "row";
    private static final String COLUMN = "column";
    private static final String FLEX_START = "flex-start";
    private static final String FLEX_END = "flex-end";
    private static final String STRETCH = "stretch";
    private static final String CENTER = "center";
    private static final String PX_SOLID_D9 = "1px_solid_#d9d9d9";
    private static final String KDFONT_KDFONT_JINRU = "kdfont kdfont-jinru";
    private static final String VECTOR_AP = "vectorap_";
    private static final String LABEL_AP = "labelap_";
    private static final String IMAGE = "image";
    private static final String VECTOR = "vector";
    private static final String LABEL = "label";
    private static final String LABEL_APP_NAME = "label_app_name";
    protected static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    private static final String KEY_DELETE = "delete_form";
    private static final String FLEX_AP = "flexap";
    private static final String FLEX_KEY = "flexKey";
    private static final String DELETE = "delete";
    private static final String IDE_PICTURERESEDITER = "ide_pictureresediter";
    private static final String ICON_CL = "id,furl0,fname";
    private static final String FURL0 = "furl0";
    private static final String CATEGORY = "categoryid.number";
    private static final String SHORTCUT_ENTRANCE = "shortcut_entrance";
    private static final String SHOW_ICON = "show_icon";
    /**
     * formtype "1" targets forms by number and "2" targets URLs, as getSaveFormNum and
     * showDisplayForm branch on them; the enable filter in loadDataArrayFromDB also compares with
     * "1".
     */
    private static final String VALUE_ONE = "1";
    private static final String VALUE_TWO = "2";
    /**
     * Page-cache keys: the picker's current tab, the big-object lists of clickable icon ids and of
     * page ids per tab (the tab name is appended), the picked page map, the modify page's chosen
     * image URL and the bound form id.
     */
    private static final String PAGE_CURRENT_TAB = "page_current_tab";
    private static final String ICON_PK_VALUE = "icon_pk_values";
    private static final String PAGE_PK_VALUES = "page_pk_values";
    private static final String SELECT_PAGE = "select_page";
    private static final String MODIFY_PAGE_INFO = "modify_page_info";
    private static final String MODIFY_IMAGE_URL = "modify_image_url";
    private static final String MODIFY_FORM_ID = "modify_form_id";
    public static final String ICON = "icon";
    public static final String BUTTON_CLOSE = "button_close";
    public static final String BUTTON_SAVE = "button_save";
    public static final String LABEL_FORM = "label_form";
    public static final String FLEX_URL = "flexurl";
    public static final String FLEX_FORM = "flexform";
    public static final String FLEXCLOUD = "flexcloud";
    public static final String FLEXAPP = "flexapp";
    public static final String FLEXGROUP = "flexgroup";
    public static final String FLEXPAGE = "flexpage";
    public static final String FLEXSELECTED = "flexselected";
    public static final String FLEXCONFIRM = "flexconfirm";
    public static final String LABEL_RETURN = "labelreturn";
    public static final String PAGE_TAB_DATA_INFO = "page_tab_dataInfo";
    public static final String LABEL_CONFIRM = "labelconfirm";
    public static final String IMAGEAP = "imageap";
    public static final String VECTORAP = "vectorap";
    public static final String FLEXPANELICON = "flexpanelicon";
    public static final String TAB_APP = "labelapp";
    public static final String TAB_GROUP = "labelgroup";
    public static final String TAB_PAGE = "labelpage";
    public static final String TAB_CLOUD = "labelcloud";
    public static final String FLEXRETURN = "flexreturn";
    public static final String LABEL_MODIFY = "label_modify";
    public static final String LABEL_DELETE = "label_delete";
    public static final String LABEL_CLOSE = "label_close";
    public static final String LABEL_DEFAULT = "label_default";
    public static final String VECTOR_FORM = "vector_form";
    public static final String LABEL_ADD_APP = "label_add_app";
    public static final String IMAGE_ADD_APP = "image_add_app";
    public static final String ID = "id";
    public static final String HOME = "home";
    public static final String MANAGE = "manage";
    public static final String MODIFY = "modify";
    public static final String MA_SHOW = "maShow";
    public static final String PAGE = "page";
    public static final String PAGE_TIMES = "page_times";
    public static final String DOREFRESH = "dorefresh";
    public static final String URL = "url";
    /**
     * Localized caption given as the name of every image control built for home tiles and manage
     * rows.
     */
    private String imgName = ResManager.loadKDString("图片", "LightAppMobileService_7", BOS_PORTAL_PLUGIN);
    /**
     * 已加载的轻应用配置数据缓存
     */
    private DynamicObject[] dynamicObjects;
    /**
     * Collaborators passed in by the constructor; pageCache carries what later events read back,
     * such as render counters, id maps and selected ids.
     */
    private IFormView formView;
    private IDataModel dataModel;
    private IPageCache pageCache;
    /**
     * Created lazily by buildPageFormInfo and reused, one instance per side.
     */
    private PageFormInfo mobileFormInfo;
    private PageFormInfo pcFormInfo;

    /**
     * Keeps the three references only; nothing is loaded until a render or event method runs.
     */
    public LightAppMobileService(IFormView formView, IDataModel dataModel, IPageCache pageCache) {
        this.formView = formView;
        this.dataModel = dataModel;
        this.pageCache = pageCache;
    }

    /**
     * 构建pc端和移动端的关键信息
     */
    private PageFormInfo buildPageFormInfo(String type) {
        // Any type other than "pc", including null from an unset modifyPageType cache entry,
        // yields the mobile info with the unsuffixed control and cache keys; the pc info uses the
        // same keys with a _pc suffix.
        if ("pc".equals(type)) {
            if (pcFormInfo == null) {
                pcFormInfo = new PageFormInfo("label_form_pc", "label_default_pc", "modify_page_info_pc",
                        "modify_form_id_pc", "pc_url");
            }
            return pcFormInfo;
        }
        if (mobileFormInfo == null) {
            mobileFormInfo = new PageFormInfo(LABEL_FORM, LABEL_DEFAULT, MODIFY_PAGE_INFO, MODIFY_FORM_ID, URL);
        }
        return mobileFormInfo;

    }

    /**
     * 主页动态渲染content容器
     */
    public void renderCustomControlHome() {
        renderCustomControl(HOME);
    }

    /**
     * 管理页面动态渲染content容器
     */
    public void renderCustomControlManage() {
        renderCustomControl(MANAGE);
    }

    private void renderCustomControl(String name) {
        // Always reads fresh rows from the database; the dynamicObjects field used by click
        // lookups is not updated here, so it keeps whatever loadDataArray first loaded.
        DynamicObject[] dynamicObjects = loadDataArrayFromDB();
        createControl(dynamicObjects, name);
    }

    /**
     * 创建view的control
     */
    private void createControl(DynamicObject[] dynamicObjects, String name) {
        // Appends the new panel's runtime items to the server-side container, sends its definition
        // to the client at position 0, and rebuilds the view's control index over the container
        // items so getControl finds the new keys. initFlexPanelContent has already raised the
        // counter under name+page_times, so time-1 names the previous panel. Example: on the
        // second home render the counter is 2, the new panel is homeflexcontent2, and
        // homeflexcontent1 is hidden.
        Container flexContent = formView.getControl(FLEX_CONTENT);
        //动态创建FlexPanelAp
        FlexPanelAp dynamicPanel = HOME.equals(name) ? createDynamicPanel(dynamicObjects) : createDynamicPanelMa(
                dynamicObjects);
        // With no enabled records no panel is built, the counter is not raised and nothing already
        // shown is hidden.
        if (dynamicPanel == null) {
            return;
        }
        List<Map<String, Object>> itemMaps = new ArrayList<>(8);
        flexContent.getItems().addAll(((Container)dynamicPanel.buildRuntimeControl()).getItems());
        itemMaps.add(dynamicPanel.createControl());
        flexContent.insertControls(0, itemMaps); // 创建
        formView.createControlIndex(flexContent.getItems());
        //隐藏地上一次渲染的值
        String s = pageCache.get(name + PAGE_TIMES);
        int time = StringUtils.isBlank(s) ? 0 : Integer.parseInt(s);
        String key = name + FLEX_CONTENT + (time - 1);
        formView.setVisible(false, new String[] {key});
    }

    /**
     * 设置绑定control
     */
    public void controlBindClick(OnGetControlArgs e, AbstractFormPlugin plugin, String type) {
        // Called while the framework resolves a control key. For keys that exist only as
        // dynamically created controls, it supplies a control with a click listener so clicks
        // reach the plugin. Unknown types leave the event unchanged.
        switch (type) {
            case ICON:
                iconBindClick(e, plugin);
                break;
            case MANAGE:
            case HOME:
                homePageBindClick(e, plugin);
                break;
            case PAGE:
                pageTabBindClick(e, plugin);
                break;
            default:
        }
    }

    /**
     * 给page中的label增加绑定事件
     * 
     * @param e
     * @param plugin
     */
    private void pageTabBindClick(OnGetControlArgs e, AbstractFormPlugin plugin) {
        // Only keys present in the id map that renderPageData stored for the current tab get a
        // Label. The map's keys are lowercased ids, so an empty or missing map binds nothing.
        String s = pageCache.get(PAGE_CURRENT_TAB);
        Map<String, String> pkCache = getPkMapCache(PAGE_PK_VALUES + s);
        if (pkCache.isEmpty()) {
            return;
        }
        String value = pkCache.get(e.getKey());
        if (StringUtils.isNotBlank(value)) {
            addControlListener(e, plugin, new Label());
        }
    }

    /**
     * 给icon中的image绑定事件
     * 
     * @param e
     * @param plugin
     */
    private void iconBindClick(OnGetControlArgs e, AbstractFormPlugin plugin) {
        // The id list comes from createIconAp; until that has run the list is empty and nothing is
        // bound.
        List<String> iconPks = getPkCache(ICON_PK_VALUE);
        if (iconPks.isEmpty()) {
            return;
        }
        if (iconPks.contains(e.getKey())) {
            addControlListener(e, plugin, new Image());
        }
    }

    /**
     * 给首页图标绑定事件
     * 
     * @param e
     * @param plugin
     */
    private void homePageBindClick(OnGetControlArgs e, AbstractFormPlugin plugin) {
        // Uses the cached record array, so only ids present at the first load can be bound.
        DynamicObject[] dynamicObjects = loadDataArray();
        if (dynamicObjects == null) {
            return;
        }
        String clickType = checkClickType(e.getKey(), dynamicObjects);
        if (clickType == null) {
            return;
        }
        switch (clickType) {
            case IMAGE:
                addControlListener(e, plugin, new Image());
                break;
            case VECTOR:
                addControlListener(e, plugin, new Vector());
                break;
            case LABEL:
                addControlListener(e, plugin, new Label());
                break;
            default:
        }
    }

    /**
     * 判断点击的control类型
     * 
     * @param key
     * @param dynamicObjects
     * @return
     */
    private String checkClickType(String key, DynamicObject[] dynamicObjects) {
        // Keys follow the patterns used when building panels: the image uses the bare id, the
        // arrow vector uses vectorap_ plus the id, and the label uses labelap_ plus the id. For id
        // 1001, key vectorap_1001 gives vector; a key that matches no record gives null and no
        // control is bound.
        for (DynamicObject dynamicObject : dynamicObjects) {
            String name = dynamicObject.getString(ID);
            if (name.equals(key)) {
                return IMAGE;
            }
            if ((VECTOR_AP + name).equals(key)) {
                return VECTOR;
            }
            if ((LABEL_AP + name).equals(key)) {
                return LABEL;
            }
        }
        return null;
    }

    /**
     * 添加绑定事件
     * 
     * @param e
     * @param plugin
     * @param control
     */
    private void addControlListener(OnGetControlArgs e, AbstractFormPlugin plugin, Button control) {
        // The passed control is a new, empty instance. Setting key and view makes it stand for the
        // client control with that key, and registering the plugin as click listener sends that
        // control's clicks to the plugin.
        control.setKey(e.getKey());
        control.setView(formView);
        control.addClickListener(plugin);
        e.setControl(control);
    }

    /**
     * 管理员显示添加应用图标按钮
     */
    public void showManagerApp() {
        // Non-admin users get panel flexpanelap4 hidden; controlClick opens the manage form when
        // that key is clicked.
        if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
            formView.setVisible(false, new String[] {"flexpanelap4"});
        }
    }

    /**
     * 移动端管理页面显示应用名称
     */
    public void mobileMaShowName() {
        // The name comes from the formName custom parameter set by setCustomParams; when it is
        // blank the label keeps its designed text.
        String formName = getFormName();
        if (StringUtils.isNotBlank(formName)) {
            Label appName = formView.getControl(LABEL_APP_NAME);
            appName.setText(formName);
        }
    }

    /**
     * 删除应用
     * 
     * @param event
     */
    public void doDelete(MessageBoxClosedEvent event) {
        // Reacts only to the confirm opened by mobileMaShowClick with callback id delete_form, and
        // only on a Yes answer. The record is deleted by the pk custom parameter. Then all custom
        // parameters, including flexKey, go back to the opener, whose delete close callback hides
        // the row with that key in manageClosedBack.
        if (kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase(KEY_DELETE, event.getCallBackId())) {
            if (event.getResult() == MessageBoxResult.Yes) {
                Map<String, Object> customParams = formView.getFormShowParameter().getCustomParams();
                Object pk = customParams.get("pk");
                if (null != pk) {
                    DeleteServiceHelper.delete(MOBILE_LIGHT_APP, new QFilter[] {new QFilter(ID, "=", pk)});
                    formView.returnDataToParent(customParams);
                    formView.close();
                }
            }
        }
    }

    /**
     * modify触发关闭事件
     * 
     * @param closedCallBackEvent
     * @param name
     */
    public void confirmListClosed(ClosedCallBackEvent closedCallBackEvent, String name) {
        // name is the caller's page type; types other than manage and modify are ignored.
        if (MANAGE.equals(name)) {
            manageClosedBack(closedCallBackEvent);
        } else if (MODIFY.equals(name)) {
            modifyClosedBack(closedCallBackEvent);
        }
    }

    /**
     * 图标编辑处理事件
     * 
     * @param closedCallBackEvent
     */
    private void modifyClosedBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // The icon picker returns the clicked picture id as a string through controlClickIcon. The
        // picture record is loaded for its URL, which is shown and cached under modify_image_url
        // for checkMustInput and saveData.
        if (SHOW_ICON.equals(actionId)) {
            String returnData = (String)closedCallBackEvent.getReturnData();
            if (null == returnData) {
                return;
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(returnData),
                    IDE_PICTURERESEDITER);
            Image image = formView.getControl(IMAGEAP);
            image.setUrl(dynamicObject.getString(FURL0));
            pageCache.put(MODIFY_IMAGE_URL, dynamicObject.getString(FURL0));
        } else if (SELECT_PAGE.equals(actionId)) {
            Map<String, String> returnData = (Map<String, String>)closedCallBackEvent.getReturnData();
            if (null == returnData) {
                return;
            }
            // Written by mobileModifyClick when the picker was opened; a missing entry selects the
            // mobile side in buildPageFormInfo.
            String modifyPageType = pageCache.get("modifyPageType");
            PageFormInfo pageFormInfo = buildPageFormInfo(modifyPageType);
            setFormNameValue(returnData.get("name"), pageFormInfo);
            // Storing the whole map as JSON lets getSaveFormNum read its number, which takes
            // precedence over the form bound at load time.
            pageCache.put(pageFormInfo.getModifyPageCacheKey(), SerializationUtils.toJsonString(returnData));
        }
    }

    /**
     * 管理页面处理事件
     * 
     * @param closedCallBackEvent
     */
    private void manageClosedBack(ClosedCallBackEvent closedCallBackEvent) {
        // delete is the callback id of the detail page opened by showManageModifyForm. Its return
        // data is the custom parameter map, whose flexKey is the outer row key flexap plus id, so
        // hiding it removes the deleted app from the list without re-rendering.
        String actionId = closedCallBackEvent.getActionId();
        if (DELETE.equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
            if (null == returnData) {
                return;
            }
            formView.setVisible(false, new String[] {(String)returnData.get(FLEX_KEY)});
        }
    }

    /**
     * 应用详情/应用内容设置页面 点击事件
     * 
     * @param evt
     * @param plugin
     */
    public void click(EventObject evt, AbstractFormPlugin plugin, String type) {
        switch (type) {
            case MODIFY:
                mobileModifyClick(evt, plugin);
                break;
            case MA_SHOW:
                mobileMaShowClick(evt, plugin);
                break;
            case MANAGE:
                controlClickMa(evt, plugin);
                break;
            case HOME:
                controlClick(evt);
                break;
            case ICON:
                controlClickIcon(evt);
                break;
            case PAGE:
                controlClickPage(evt);
                break;
            default:
        }
    }

    /**
     * 按页签查询页面选择的数据：云，应用，分组，页面
     */
    public List<PageDataInfo> queryPageData(String tab) {
        // The tab is recorded first so clicks and the return step know where the picker is. Each
        // step reads the id chosen in the previous step from tab+value, written by savePageValue:
        // the app step needs labelcloudvalue, the group step labelappvalue, and the page step both
        // labelappvalue and labelgroupvalue. Unknown tabs, or an app step with no cloud chosen,
        // give an empty list.
        pageCache.put(PAGE_CURRENT_TAB, tab);
        String fields = "id, number, name";
        // A new filter is built on every call, because getAppByUser adds conditions to the object
        // it receives.
        QFilter visible = new QFilter("visible", "=", true);
        if (TAB_CLOUD.equals(tab)) {
            // 当前用户能访问的云
            return changeToDataInfo(getCloudByUser(visible, fields));
        }
        if (TAB_APP.equals(tab)) {
            String s = pageCache.get(TAB_CLOUD + "value");
            if (StringUtils.isNotBlank(s)) {
                // 用户权限应用
                return changeToDataInfo(getAppByUser(visible, s));
            }
        } else if (TAB_GROUP.equals(tab)) {
            String s = pageCache.get(TAB_APP + "value");
            // When no metadata comes back, the method falls through to the empty list.
            AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(s, false);
            if (appMetadata != null) {
                List<AppFunctionPacketElement> appFunctionPackets = appMetadata.getAppFunctionPackets();
                return changeToDataInfo(appFunctionPackets);
            }
        } else if (TAB_PAGE.equals(tab)) {
            String bizGroupId = pageCache.get(TAB_GROUP + "value");
            String bizAppId = pageCache.get(TAB_APP + "value");
            // Gets the pages for the chosen app and group as JSON; the JSONArray overload of
            // changeToDataInfo keys them by number and caches them for the confirm step.
            JSONArray selectedUnitPages = DevportalUtil.getSelectedUnitPages(bizAppId, bizGroupId, "all",
                    "AllFormModel", "number");
            return changeToDataInfo(selectedUnitPages);
        }
        return Collections.emptyList();
    }

    /**
     * 获取当前能访问的云
     *
     * @param visible
     * @param fields
     * @return
     */
    private DynamicObjectCollection getCloudByUser(QFilter visible, String fields) {
        // Derives the visible clouds from the apps the user may open. The app query runs with no
        // cloud filter, the non-null bizcloud ids are de-duplicated, and the clouds are then
        // queried with their own visible filter plus id in that list. fields sets the cloud
        // columns, while the passed filter is used, and extended, only by the app query.
        QFilter qFilter = new QFilter("visible", "=", true);
        DynamicObjectCollection collection = getAppByUser(visible, "");
        List<String> ids = (List<String>)collection.stream()
                .filter(v -> v.get("bizcloud") != null)
                .map(v -> v.getString("bizcloud"))
                .distinct()
                .collect(Collectors.toList());
        qFilter.and("id", "in", ids);
        return QueryServiceHelper.query("bos_devportal_bizcloud", fields, new QFilter[] {qFilter});
    }

    /**
     * 获取当前用户能访问的应用
     *
     * @param visible
     * @param cloudId
     * @return
     */
    private DynamicObjectCollection getAppByUser(QFilter visible, String cloudId) {
        // Adds to the passed filter in place: masterid null or a single space, the cloud when
        // cloudId is not blank, and id within the apps granted to the current user. bizcloud.id is
        // aliased as bizcloud so getCloudByUser can read it.
        visible.and(new QFilter("masterid", "is null", null).or("masterid", "=", " "));
        if (StringUtils.isNotBlank(cloudId)) {
            visible.and("bizcloud", "=", cloudId);
        }
        List<String> list = PermissionServiceHelper.getUserBizApps(RequestContext.get().getCurrUserId());
        visible.and(ID, "in", list);
        return QueryServiceHelper.query("bos_devportal_bizapp", "id, number, name,bizcloud.id bizcloud",
                new QFilter[] {visible});
    }

    /**
     * 修改应用页面_图标动态创建ap控件
     */
    public void createIconAp() {
        // Icons are pictures whose category number is shortcut_entrance. Each becomes a 54px
        // centred panel keyed flexap plus the picture id, holding a clickable 40px image keyed by
        // the picture id itself. Inserting at the running index keeps query order, and the id list
        // saved at the end lets iconBindClick and controlClickIcon treat any key in it as an icon.
        DynamicObjectCollection query = QueryServiceHelper.query(IDE_PICTURERESEDITER, ICON_CL,
                new QFilter[] {new QFilter(CATEGORY, "=", SHORTCUT_ENTRANCE)});
        // With no icons nothing is built and no id list is saved, so only close reacts on the
        // picker.
        if (query == null || query.isEmpty()) {
            return;
        }
        List<String> iconPks = new ArrayList<>(32);
        int index = 0;
        Container container = formView.getControl(FLEX_CONTENT);
        for (DynamicObject dynamicObject : query) {
            FlexPanelAp panelAp = new FlexPanelAp();
            panelAp.setKey(FLEX_AP + dynamicObject.getString(ID));
            panelAp.setId(FLEX_AP + dynamicObject.getString(ID));
            panelAp.setDirection(ROW);
            panelAp.setJustifyContent(CENTER);
            panelAp.setAlignContent(CENTER);
            panelAp.setAlignItems(CENTER);
            panelAp.setWidth(new LocaleString("54px"));
            panelAp.setHeight(new LocaleString("54px"));
            panelAp.setGrow(0);
            panelAp.setShrink(0);
            Margin margin1 = new Margin();
            margin1.setLeft("20px");
            margin1.setRight("20px");
            margin1.setTop("10px");
            margin1.setBottom("10px");
            Style style1 = new Style();
            style1.setMargin(margin1);
            panelAp.setStyle(style1);
            ImageAp imageAp = new ImageAp();
            imageAp.setId(dynamicObject.getString(ID));
            imageAp.setKey(dynamicObject.getString(ID));
            imageAp.setName(new LocaleString(dynamicObject.getString("fname")));
            imageAp.setImageKey(dynamicObject.getString(FURL0));
            imageAp.setHeight(new LocaleString("40px"));
            imageAp.setWidth(new LocaleString("40px"));
            imageAp.setClickable(true);
            panelAp.getItems().add(imageAp);
            container.getItems().addAll(((Container)panelAp.buildRuntimeControl()).getItems());
            List<Map<String, Object>> itemMaps = new ArrayList<>(8);
            itemMaps.add(panelAp.createControl());
            container.insertControls(index, itemMaps);
            formView.createControlIndex(container.getItems());
            iconPks.add(dynamicObject.getString(ID));
            index++;
        }
        savePkCache(iconPks, ICON_PK_VALUE);
    }

    /**
     * 修改应用页面_加载数据
     */
    public void loadModifyData() {
        // Without a pk custom parameter the page stays empty for a new record. Otherwise the name,
        // icon and type are copied from the record, and the icon URL is cached so saving without
        // choosing a new icon keeps it.
        Object pk = formView.getFormShowParameter().getCustomParam("pk");
        if (null == pk) {
            return;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pk, MOBILE_LIGHT_APP);
        // 加载应用名称
        dataModel.setValue(APP_NAME, dynamicObject.get(APP_NAME));
        // 加载应用图标
        Image image = formView.getControl("imageap");
        image.setUrl(dynamicObject.getString(ICON_URL));
        pageCache.put(MODIFY_IMAGE_URL, dynamicObject.getString(ICON_URL));
        // 加载移动设备类型
        dataModel.setValue(FORM_TYPE, dynamicObject.getString(FORM_TYPE));
        // For type 1 the stored formnum and pcformnum are form numbers; setFormNameByNum shows
        // them by caption and caches them as the bound pages. For any other type they are URL
        // texts put straight into the url and pc_url fields.
        if (VALUE_ONE.equals(dynamicObject.getString(FORM_TYPE))) {
            formView.setVisible(Boolean.TRUE, new String[] {"formpanel"});
            // 加载移动设备表单名称
            PageFormInfo mobileFormInfo = buildPageFormInfo("mobile");
            setFormNameByNum(dynamicObject.getString(FORMNUM), mobileFormInfo);
            // 加载pc端表单名称
            PageFormInfo pcFormInfo = buildPageFormInfo("pc");
            setFormNameByNum(dynamicObject.getString("pcformnum"), pcFormInfo);
        } else {
            formView.setVisible(Boolean.TRUE, new String[] {"urlpanel"});
            dataModel.setValue(URL, dynamicObject.getString(FORMNUM));
            dataModel.setValue("pc_url", dynamicObject.getString("pcformnum"));
        }
    }

    /**
     * 修改应用页面，control值改变事件
     */
    public void propertyChanged(PropertyChangedArgs e, AbstractFormPlugin plugin, String type) {
        // Only the modify page reacts to value changes; other types are ignored.
        if (MODIFY.equals(type)) {
            modifyChange(e);
        }
    }

    /**
     * 页面选择动态渲染数据到容器中
     */
    public void renderPageData(String tab) {
        // Each render builds a fresh column panel keyed flexap+tab+times, inserts it at the top of
        // the tab's container and deletes the panel from that tab's previous render. Example: on
        // the first cloud render times is 0, the panel is flexaplabelcloud0 and the delete targets
        // flexaplabelcloud-1. labelcloudtimes then becomes 1, so the next render builds
        // flexaplabelcloud1 and deletes flexaplabelcloud0.
        String currentFlex = showCurrentFlex(tab);
        // The return panel is hidden on the cloud step, which is the step previousStep has no
        // predecessor for.
        formView.setVisible(!TAB_CLOUD.equals(tab), new String[] {FLEXRETURN});
        List<PageDataInfo> data = queryPageData(tab);
        // An empty result leaves the previous panel in place and touches neither the counter nor
        // the id map.
        if (data == null || data.isEmpty()) {
            return;
        }
        Integer times = getTabTimes(tab);
        Map<String, String> map = new HashMap<>(data.size());
        FlexPanelAp headFlex = new FlexPanelAp();
        headFlex.setKey(FLEX_AP + tab + times);
        headFlex.setId(FLEX_AP + tab + times);
        headFlex.setDirection(COLUMN);
        headFlex.setJustifyContent(FLEX_START);
        headFlex.setWrap(false);
        Container flexCloud = formView.getControl(currentFlex);
        List<String> visibleList = new ArrayList<>(data.size());
        // Each row is a 44px full-width panel with a bottom border, holding a clickable label
        // keyed by the entry id. On the page tab that id is the page number.
        for (PageDataInfo pageDataInfo : data) {
            String pk = pageDataInfo.getId();
            FlexPanelAp flexPanelAp = new FlexPanelAp();
            flexPanelAp.setKey(FLEX_AP + tab + pk);
            flexPanelAp.setId(FLEX_AP + tab + pk);
            flexPanelAp.setDirection(ROW);
            flexPanelAp.setJustifyContent(FLEX_START);
            flexPanelAp.setAlignItems(CENTER);
            flexPanelAp.setAlignContent(CENTER);
            flexPanelAp.setShrink(0);
            flexPanelAp.setGrow(0);
            flexPanelAp.setHeight(new LocaleString("44px"));
            flexPanelAp.setWidth(new LocaleString("100%"));
            Border border = new Border();
            border.setBottom(PX_SOLID_D9);
            Style style = new Style();
            style.setBorder(border);
            flexPanelAp.setStyle(style);
            LabelAp labelAp = new LabelAp();
            labelAp.setId(pk);
            labelAp.setKey(pk);
            labelAp.setName(new LocaleString(pageDataInfo.getName()));
            labelAp.setFontSize(14);
            Margin marginLabel = new Margin();
            marginLabel.setLeft("12px");
            Style styleLabel = new Style();
            styleLabel.setMargin(marginLabel);
            labelAp.setStyle(styleLabel);
            labelAp.setClickable(true);
            flexPanelAp.getItems().add(labelAp);
            if (TAB_PAGE.equals(tab)) {
                // 如果是页面的话增加一个小勾
                showSelectVector(pk, flexPanelAp, visibleList);
            }
            headFlex.getItems().add(flexPanelAp);
            // Maps the lowercased id to the id as stored, so a clicked key looked up by
            // savePageValue and getDataInfoCache resolves to the original id. Ids that differ only
            // in case collapse into one entry.
            map.put(pk.toLowerCase(), pk);
        }

        flexCloud.getItems().addAll(((Container)headFlex.buildRuntimeControl()).getItems());
        List<Map<String, Object>> itemMaps = new ArrayList<>(8);
        itemMaps.add(headFlex.createControl());
        flexCloud.insertControls(0, itemMaps);
        formView.createControlIndex(flexCloud.getItems());
        flexCloud.deleteControls(new String[] {FLEX_AP + tab + (times - 1)});
        pageCache.put(tab + "load", "1");
        pageCache.put(tab + "times", times + 1 + "");
        savePkCache(map, PAGE_PK_VALUES + tab);
        // 先隐藏所有选中的小勾
        setVisibleFalse(visibleList);
    }

    /**
     * 显示当前选中页面的样式
     *
     * @param pk
     * @param flexPanelAp
     * @param visibleList
     */
    private void showSelectVector(String pk, FlexPanelAp flexPanelAp, List<String> visibleList) {
        // Adds a right-aligned check icon keyed ve plus the id to the row. All of them are hidden
        // once the render finishes, and controlClickPage shows only the one for the selected page.
        FlexPanelAp vectorFlexAp = new FlexPanelAp();
        vectorFlexAp.setKey("veFlex" + pk);
        vectorFlexAp.setId("veFlex" + pk);
        vectorFlexAp.setDirection(ROW);
        vectorFlexAp.setJustifyContent(FLEX_END);
        vectorFlexAp.setAlignItems(CENTER);
        vectorFlexAp.setAlignContent(CENTER);
        vectorFlexAp.setWrap(false);
        VectorAp vectorAp = new VectorAp();
        vectorAp.setKey("ve" + pk);
        vectorAp.setId("ve" + pk);
        vectorAp.setWidth(new LocaleString("16px"));
        vectorAp.setHeight(new LocaleString("16px"));
        vectorAp.setfontClass("kdfont kdfont-danliexuanze");
        vectorAp.setForeColor("#276FF5");
        Margin veMargin = new Margin();
        veMargin.setRight("12px");
        Style veStyle = new Style();
        veStyle.setMargin(veMargin);
        vectorAp.setStyle(veStyle);
        vectorFlexAp.getItems().add(vectorAp);
        flexPanelAp.getItems().add(vectorFlexAp);
        // 记录需要隐藏的小勾
        visibleList.add("ve" + pk);
    }

    /**
     * 页面编辑页面，control点击事件
     */
    private void controlClickPage(EventObject evt) {
        // Every click first hides the confirm and selected panels, so confirm is visible only
        // right after a page is picked. Return goes one step back, re-renders that step and resets
        // the current tab. Confirm returns the cached page entry for the selected key and closes;
        // close just closes.
        formView.setVisible(false, new String[] {FLEXCONFIRM, FLEXSELECTED});
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if (LABEL_RETURN.equals(key)) {
            String step = previousStep();
            setLabelText(step);
            clickToNext(step);
            pageCache.put(PAGE_CURRENT_TAB, step);
            return;
        }
        if (LABEL_CONFIRM.equals(key)) {
            formView.returnDataToParent(getDataInfoCache(PAGE_TAB_DATA_INFO, pageCache.get(TAB_PAGE + "value")));
            formView.close();
            return;
        }
        if (LABEL_CLOSE.equals(key)) {
            formView.close();
            return;
        }
        // On the page step a click only moves the check mark. The previous selection's ve icon is
        // hidden, the clicked one and the confirm panel are shown, and the clicked key becomes
        // labelpagevalue, which confirm later resolves.
        if (TAB_PAGE.equals(pageCache.get(PAGE_CURRENT_TAB))) {
            String s = pageCache.get(TAB_PAGE + "value");
            formView.setVisible(false, new String[] {"ve" + s});
            formView.setVisible(true, new String[] {FLEXCONFIRM, "ve" + key});
            pageCache.put(TAB_PAGE + "value", key);
            return;
        }
        // On the earlier steps a click stores the chosen id and moves forward. For example,
        // clicking an app on labelapp stores labelappvalue and renders labelgroup.
        String next = setNextStep(key);
        clickToNext(next);
    }

    /**
     * 获取上一步
     * 
     * @return
     */
    private String previousStep() {
        // Maps each step to the one before it; the cloud step maps to null.
        String tab = pageCache.get(PAGE_CURRENT_TAB);
        switch (tab) {
            case TAB_APP:
                return TAB_CLOUD;
            case TAB_GROUP:
                return TAB_APP;
            case TAB_PAGE:
                return TAB_GROUP;
            default:
                return null;
        }
    }

    /**
     * 点击下一步后，刷新动态数据
     */
    private void clickToNext(String next) {
        renderPageData(next);
    }

    /**
     * 获取下一步
     *
     * @param key
     */
    private String setNextStep(String key) {
        // Order matters: the clicked key is resolved and stored for the current tab before the tab
        // advances, because savePageValue reads the id map saved under the current tab. The page
        // step maps to null, but controlClickPage handles page clicks before reaching here.
        String currentTab = pageCache.get(PAGE_CURRENT_TAB);
        savePageValue(key, currentTab);
        String next = getNext(currentTab);
        pageCache.put(PAGE_CURRENT_TAB, next);
        setLabelText(next);
        return next;
    }

    /**
     * 获取下一步的 id
     *
     * @param tab
     */
    private String getNext(String tab) {
        // Forward order is cloud, app, group, page; the page step and unknown tabs give null.
        switch (tab) {
            case TAB_CLOUD:
                return TAB_APP;
            case TAB_APP:
                return TAB_GROUP;
            case TAB_GROUP:
                return TAB_PAGE;
            default:
                return null;
        }
    }

    /**
     * 保存选择的页面id
     *
     * @param key
     * @param tab
     */
    private void savePageValue(String key, String tab) {
        // Stores the original-case id under tab+value, the key queryPageData reads for the next
        // step.
        Map<String, String> pkMapCache = getPkMapCache(PAGE_PK_VALUES + tab);
        pageCache.put(tab + "value", pkMapCache.get(key));
    }

    /**
     * 设置顶部提示描述
     *
     * @param tab
     */
    private void setLabelText(String tab) {
        // The prompt is always the label keyed labelcloud; null or unknown tabs keep the cloud
        // prompt.
        Label label = formView.getControl("labelcloud");
        String msg = ResManager.loadKDString("请选择云", "LightAppMobileService_1", BOS_PORTAL_PLUGIN);
        if (TAB_APP.equals(tab)) {
            msg = ResManager.loadKDString("请选择应用", "LightAppMobileService_2", BOS_PORTAL_PLUGIN);
        } else if (TAB_GROUP.equals(tab)) {
            msg = ResManager.loadKDString("请选择分组", "LightAppMobileService_3", BOS_PORTAL_PLUGIN);
        } else if (TAB_PAGE.equals(tab)) {
            msg = ResManager.loadKDString("请选择页面", "LightAppMobileService_4", BOS_PORTAL_PLUGIN);
        }
        label.setText(msg);
    }

    /**
     * 应用的更改，应用内容的更改，修改页面，control点击事件
     */
    private void mobileModifyClick(EventObject evt, AbstractFormPlugin plugin) {
        // The checks are separate ifs on distinct keys, so at most one branch matches a click. The
        // icon image, vector or panel opens the icon picker. Either set of form controls opens the
        // page picker and records in modifyPageType which side the answer belongs to, for
        // modifyClosedBack. Save runs only after checkMustInput passes; it then refreshes the
        // opener through closeParent and closes.
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if (IMAGEAP.equals(key) || VECTORAP.equals(key) || FLEXPANELICON.equals(key)) {
            showIconPage(plugin);
        }
        if (BUTTON_CLOSE.equals(key)) {
            closeParent();
            formView.close();
        }
        if (VECTOR_FORM.equals(key) || LABEL_DEFAULT.equals(key) || LABEL_FORM.equals(key)) {
            showPageInfo(plugin);
            pageCache.put("modifyPageType", "mobile");
        } else if ("vector_form_pc".equals(key) || "label_default_pc".equals(key) || "label_form_pc".equals(key)) {
            showPageInfo(plugin);
            pageCache.put("modifyPageType", "pc");
        }
        if (BUTTON_SAVE.equals(key)) {
            if (!checkMustInput()) {
                return;
            }
            saveData();
            closeParent();
            formView.close();
        }
    }

    /**
     * 判断必填项
     */
    private boolean checkMustInput() {
        // The icon must have been chosen or loaded into modify_image_url. The mobile side must
        // resolve to a non-blank value through getSaveFormNum: a page number for type 1, the url
        // field otherwise. The pc side is optional. A failure shows a tip and stops the save.
        String image = pageCache.get(MODIFY_IMAGE_URL);
        if (StringUtils.isBlank(image)) {
            formView.showTipNotification(
                    ResManager.loadKDString("请按要求选择“应用图标”。", "LightAppMobileService_8", BOS_PORTAL_PLUGIN));
            return false;
        }
        Object formType = dataModel.getValue(FORM_TYPE);
        // 判断移动端页面是否选择 为必填项目
        String data = getSaveFormNum(formType, buildPageFormInfo("mobile"));
        if (StringUtils.isBlank(data)) {
            formView.showTipNotification(
                    ResManager.loadKDString("请按要求选择“移动端页面”。", "LightAppMobileService_9", BOS_PORTAL_PLUGIN));
            return false;
        }
        return true;
    }

    /**
     * 关闭应用内容配置页面
     */
    private void closeParent() {
        // Only mobile parents are refreshed. When the parent is the detail page, its own parent,
        // the list that opened it through showManageModifyForm, is updated and the detail page is
        // closed. When the parent is the manage or home form it is updated directly. Any other
        // parent is left alone.
        if (formView.getParentView() == null || !(formView.getParentView() instanceof MobileFormView)) {
            return;
        }
        MobileFormView view = (MobileFormView)formView.getParentView();
        if (MOBILE_LIGHT_APP_SHOW.equals(view.getFormId())) {
            view.getParentView().updateView();
            view.close();
            formView.sendFormAction(view);
        }
        if (MOBILE_LIGHT_APP_MANAGE.equals(view.getFormId()) || MOBILE_LIGHT_APP_HOME.equals(view.getFormId())) {
            view.updateView();
            formView.sendFormAction(view);
        }
    }

    /**
     * 保存轻应用数据，修改应用数据
     */
    private void saveData() {
        // With a pk the record is loaded and overwritten; without one a new mobile_light_app
        // record is created. It is always saved enabled, so it appears in loadDataArrayFromDB
        // results. formnum and pcformnum take the resolved page numbers for type 1, or the url and
        // pc_url texts otherwise.
        Object pk = formView.getFormShowParameter().getCustomParam("pk");
        DynamicObject dynamicObject;
        if (pk != null) {
            dynamicObject = BusinessDataServiceHelper.loadSingle(pk, MOBILE_LIGHT_APP);
        } else {
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(MOBILE_LIGHT_APP);
            dynamicObject = new DynamicObject(mainEntityType);
        }
        Object formType = dataModel.getValue(FORM_TYPE);
        dynamicObject.set(APP_NAME, dataModel.getValue(APP_NAME));
        dynamicObject.set(ICON_URL, pageCache.get(MODIFY_IMAGE_URL));
        dynamicObject.set(FORM_TYPE, formType);
        dynamicObject.set(FORMNUM, getSaveFormNum(formType, buildPageFormInfo("mobile")));
        dynamicObject.set("pcformnum", getSaveFormNum(formType, buildPageFormInfo("pc")));
        dynamicObject.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
        formView.showSuccessNotification(ResManager.loadKDString("保存成功。", "OpConfirmListPlugin_8", BOS_PORTAL_PLUGIN));
    }

    /**
     * 获取保存的form编号
     * 
     * @param formType 1表单，2url
     * @param pageFormInfo pc或移动端
     * @return
     */
    private String getSaveFormNum(Object formType, PageFormInfo pageFormInfo) {
        // For type 1 a page picked in this session wins over the one bound at load time. Example:
        // a record loaded with formnum abc caches abc as the bound page; after the picker returns
        // number xyz, the modify entry holds that map and xyz is returned. formType is compared
        // with the string "1", so any other value, including null, reads the url field.
        String data = pageCache.get(pageFormInfo.getModifyPageCacheKey());
        if (VALUE_ONE.equals(formType)) {
            if (data == null) {
                return pageCache.get(pageFormInfo.getBindPageCacheKey());
            }
            Map<String, String> dataMap = (Map<String, String>)SerializationUtils.fromJsonString(data, Map.class);
            return dataMap.get("number");
        } else {
            return (String)dataModel.getValue(pageFormInfo.getUrlKey());
        }
    }

    /**
     * 显示页面选择页面
     */
    private void showPageInfo(AbstractFormPlugin plugin) {
        // Opens the page picker as a floating form; its answer returns to the plugin under
        // select_page and is handled by modifyClosedBack.
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId(MOBILE_LIGHT_APP_PAGE);
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Floating);
        parameter.setOpenStyle(openStyle);
        parameter.setCaption(ResManager.loadKDString("选择页面", "LightAppMobileService_6", BOS_PORTAL_PLUGIN));
        CloseCallBack closeCallBack = new CloseCallBack(plugin, SELECT_PAGE);
        parameter.setCloseCallBack(closeCallBack);
        formView.showForm(parameter);
    }

    /**
     * 显示图标页面
     * 
     * @param plugin
     */
    private void showIconPage(AbstractFormPlugin plugin) {
        // Opens the icon picker as a floating form; the chosen picture id returns under show_icon
        // and is handled by modifyClosedBack.
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId(MOBILE_LIGHT_APP_ICON);
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Floating);
        parameter.setOpenStyle(openStyle);
        parameter.setCaption(ResManager.loadKDString("选择图标", "LightAppMobileService_5", BOS_PORTAL_PLUGIN));
        CloseCallBack closeCallBack = new CloseCallBack(plugin, SHOW_ICON);
        parameter.setCloseCallBack(closeCallBack);
        formView.showForm(parameter);
    }

    /**
     * 图标选择页面，control点击事件
     */
    private void controlClickIcon(EventObject evt) {
        // Close is not followed by a return, but close is not an icon id, so the id check below
        // does not match it. Any other key found in the saved icon id list is returned as the
        // selected picture id, and the picker closes.
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if (BUTTON_CLOSE.equals(key)) {
            formView.close();
        }
        List<String> iconPks = getPkCache(ICON_PK_VALUE);
        if (null == iconPks) {
            return;
        }
        if (iconPks.contains(key)) {
            formView.returnDataToParent(key);
            formView.close();
        }
    }

    /**
     * 获取移动端管理页面顶部应用名称
     *
     * @return
     */
    private String getFormName() {
        // Reads the formName custom parameter passed by setCustomParams; null when the form was
        // opened without it.
        Map<String, Object> customParams = formView.getFormShowParameter().getCustomParams();
        return (String)customParams.get("formName");
    }

    /**
     * 移动端管理页面，点击动态创建的control获取对应的form的id
     *
     * @param control
     */
    private String getManageClickKey(Control control) {
        // Strips the prefixes used in createPanelMa: labelap_1001 and vectorap_1001 both give
        // 1001. Image keys are already the bare id, and any other control's key is returned
        // unchanged.
        String key = control.getKey();
        if (control instanceof Label) {
            return key.split(LABEL_AP)[1];
        }
        if (control instanceof Vector) {
            return key.split(VECTOR_AP)[1];
        }
        return key;
    }

    /**
     * 移动端管理页面_管理按钮动态弹出应用内容配置页面
     *
     * @param dynamicObject
     */
    private void showManageModifyForm(DynamicObject dynamicObject, AbstractFormPlugin plugin) {
        // Opens the detail page modally with the app's name, pk and row key. The close callback id
        // delete lets manageClosedBack hide the row once the detail page reports a deletion. A
        // null record opens the page without parameters.
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        setCustomParams(dynamicObject, parameter);
        parameter.setFormId(MOBILE_LIGHT_APP_SHOW);
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        parameter.setOpenStyle(openStyle);
        parameter.setShowTitle(true);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, DELETE);
        parameter.setCloseCallBack(closeCallBack);
        formView.showForm(parameter);
    }

    /**
     * 设置自定义参数
     *
     * @param dynamicObject
     * @param parameter
     */
    private void setCustomParams(DynamicObject dynamicObject, MobileFormShowParameter parameter) {
        if (dynamicObject == null) {
            return;
        }
        ILocaleString localeString = dynamicObject.getLocaleString(APP_NAME);
        if (null != localeString) {
            parameter.setCustomParam(FORM_NAME, localeString.getLocaleValue());
        }
        parameter.setCustomParam("pk", dynamicObject.getPkValue());
        // flexap plus id is the key of the outer row built by initFlexPanelMa, so it names the row
        // to hide after deletion.
        parameter.setCustomParam(FLEX_KEY, FLEX_AP + dynamicObject.getString(ID));
    }

    /**
     * 移动端管理页面_添加按钮动态弹出配置弹框
     */
    private void showManagerAppForm() {
        // Opens the manage list floating; no close callback is registered, so nothing in this
        // class reacts when it closes.
        MobileFormShowParameter parameter = new MobileFormShowParameter();

        parameter.setFormId(MOBILE_LIGHT_APP_MANAGE);
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Floating);
        parameter.setOpenStyle(openStyle);
        parameter.setShowTitle(true);
        formView.showForm(parameter);
    }

    /**
     * 动态创建的图标点击事件
     *
     * @param dynamicObject
     */
    private void showDisplayForm(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return;
        }
        // The web client prefers pcformnum and falls back to formnum when it is blank; other
        // clients always use formnum. Type 1 opens that number as a floating form, type 2 opens
        // the domain context URL with the stored text appended, and any other type does nothing.
        // Example: a web client with blank pcformnum and formnum abc under type 2 opens the domain
        // URL followed by abc.
        String formId = "";
        String client = RequestContext.get().getClient();
        if ("web".equals(client)) {
            formId = dynamicObject.getString("pcformnum");
        }
        if (StringUtil.isBlank(formId)) {
            formId = dynamicObject.getString(FORMNUM);
        }
        if (VALUE_ONE.equals(dynamicObject.getString(FORM_TYPE))) {
            Map<String, Object> para = new HashMap<>(1);
            para.put("formId", formId);
            FormShowParameter parameter = FormShowParameter.createFormShowParameter(para);
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.Floating);
            parameter.setOpenStyle(openStyle);
            formView.showForm(parameter);
        }
        if (VALUE_TWO.equals(dynamicObject.getString(FORM_TYPE))) {
            formView.openUrl(UrlService.getDomainContextUrl() + formId);
        }
    }

    /**
     * 获取当前点击的datObject
     * 
     * @param dynamicObjects
     * @param key
     * @return
     */
    private DynamicObject getCurrentDynamicObject(DynamicObject[] dynamicObjects, String key) {
        // Matches the clicked key against record ids; null when the array is null or nothing
        // matches, which the callers treat as no action.
        if (dynamicObjects == null) {
            return null;
        }
        for (DynamicObject object : dynamicObjects) {
            if (key.equals(object.getString(ID))) {
                return object;
            }
        }
        return null;
    }

    /**
     * 创建管理页面动态渲染的容器
     *
     * @param dynamicObjects
     * @return
     */
    private FlexPanelAp createDynamicPanelMa(DynamicObject[] dynamicObjects) {
        // An empty or null array yields no panel, so createControl returns before touching the
        // container.
        if (dynamicObjects == null || dynamicObjects.length < 1) {
            return null;
        }
        return createPanelMa(dynamicObjects);
    }

    private FlexPanelAp createPanelMa(DynamicObject[] dynamicObjects) {
        // Each record becomes a 48px row keyed flexap plus id. The row holds an inner growing
        // panel flexap1 plus id, with a 24px image and a 16px label, followed by the trailing
        // vectorap_ arrow. The index only gives the first row an extra top border.
        FlexPanelAp flexPanelAp = initFlexPanelContent(MANAGE);
        int index = 0;
        for (DynamicObject dynamicObject : dynamicObjects) {
            String formNum = dynamicObject.getString(ID);
            FlexPanelAp panelAp = initFlexPanelMa(formNum, index);
            FlexPanelAp panelAp2 = addFlexPanelAp(formNum);
            addImageAp(panelAp2, dynamicObject.getString(ICON_URL), formNum);
            addLabelAp(panelAp2, dynamicObject.getLocaleString(APP_NAME), formNum);
            panelAp.getItems().add(panelAp2);
            addVectorAp(panelAp, formNum);
            flexPanelAp.getItems().add(panelAp);
            index++;
        }
        return flexPanelAp;
    }

    /**
     * 返回容器flexpanel
     *
     * @param formNum
     * @return
     */
    private FlexPanelAp addFlexPanelAp(String formNum) {
        // Grows and shrinks so it fills the row space left beside the trailing arrow.
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey("flexap1" + formNum);
        panelAp.setDirection(ROW);
        panelAp.setAlignItems(CENTER);
        panelAp.setGrow(1);
        panelAp.setShrink(1);
        panelAp.setJustifyContent(FLEX_START);
        return panelAp;
    }

    /**
     * 添加右侧的图标
     *
     * @param panelAp
     * @param formNum
     */
    private void addVectorAp(FlexPanelAp panelAp, String formNum) {
        // The key vectorap_ plus id is what checkClickType and getManageClickKey expect for the
        // arrow.
        VectorAp vectorAp = new VectorAp();
        vectorAp.setKey(VECTOR_AP + formNum);
        vectorAp.setfontClass(KDFONT_KDFONT_JINRU);
        vectorAp.setForeColor("#cccccc");
        Style style1 = new Style();
        Margin margin1 = new Margin();
        margin1.setRight("12px");
        margin1.setLeft("12px");
        style1.setMargin(margin1);
        vectorAp.setStyle(style1);
        panelAp.getItems().add(vectorAp);
    }

    /**
     * 添加左侧的文字
     *
     * @param panelAp2
     * @param appName
     * @param formNum
     */
    private void addLabelAp(FlexPanelAp panelAp2, ILocaleString appName, String formNum) {
        LabelAp labelAp = new LabelAp();
        // The labelap_ prefix lets checkClickType bind the label and getManageClickKey recover the
        // record id.
        labelAp.setKey(LABEL_AP + formNum);
        labelAp.setId(LABEL_AP + formNum);
        labelAp.setName(new LocaleString(appName.getLocaleValue()));
        labelAp.setClickable(true);
        labelAp.setFontSize(16);
        panelAp2.getItems().add(labelAp);
    }

    /**
     * 添加左侧的图片
     *
     * @param panelAp2
     * @param iconurl
     * @param formNum
     */
    private void addImageAp(FlexPanelAp panelAp2, String iconurl, String formNum) {
        ImageAp imageAp = new ImageAp();
        // The bare record id is the image key, matched directly by checkClickType and
        // getCurrentDynamicObject.
        imageAp.setKey(formNum);
        imageAp.setImageKey(iconurl);
        imageAp.setWidth(new LocaleString("24px"));
        imageAp.setHeight(new LocaleString("24px"));
        imageAp.setId(formNum);
        imageAp.setName(new LocaleString(imgName));
        imageAp.setClickable(true);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("12px");
        margin.setLeft("12px");
        style.setMargin(margin);
        imageAp.setStyle(style);
        panelAp2.getItems().add(imageAp);
    }

    /**
     * 创建动态渲染的外边容器
     *
     * @param formNum
     * @return
     */
    private FlexPanelAp initFlexPanelMa(String formNum, int index) {
        // The key flexap plus id is the row key that setCustomParams passes on as flexKey.
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey(FLEX_AP + formNum);
        panelAp.setDirection(ROW);
        panelAp.setGrow(0);
        panelAp.setShrink(0);
        panelAp.setJustifyContent(FLEX_START);
        panelAp.setAlignItems(CENTER);
        panelAp.setAlignContent(CENTER);
        panelAp.setHeight(new LocaleString("48px"));
        Style style = new Style();
        Border border = new Border();
        border.setBottom(PX_SOLID_D9);
        if (index == 0) {
            border.setTop(PX_SOLID_D9);
        }
        style.setBorder(border);
        panelAp.setStyle(style);
        return panelAp;
    }

    /**
     * 创建动态渲染控件容器 controlAp到flexpanelap中
     *
     * @param dynamicObjects datObject
     * @return
     */
    private FlexPanelAp createDynamicPanel(DynamicObject[] dynamicObjects) {
        // An empty or null array yields no panel, so createControl returns before touching the
        // container.
        if (dynamicObjects == null || dynamicObjects.length < 1) {
            return null;
        }
        return createPanel(dynamicObjects);
    }

    /**
     * 创建首页动态渲染的控件到FlexPanelAp中
     *
     * @param dynamicObjects datObject
     * @return
     */
    private FlexPanelAp createPanel(DynamicObject[] dynamicObjects) {
        // Each record becomes a 72px column tile keyed flexap plus id. It holds a clickable 40px
        // image keyed by the id and a wrapping 13px label keyed labelap_ plus id, the keys
        // checkClickType and controlClick expect.
        FlexPanelAp contentAp = initFlexPanelContent(HOME);
        for (DynamicObject dynamicObject : dynamicObjects) {
            String formNum = dynamicObject.getString(ID);
            FlexPanelAp panelAp = initFlexPanel(formNum);
            ImageAp imageAp = new ImageAp();
            imageAp.setKey(formNum);
            imageAp.setImageKey(dynamicObject.getString(ICON_URL));
            imageAp.setWidth(new LocaleString("40px"));
            imageAp.setHeight(new LocaleString("40px"));
            imageAp.setId(formNum);
            imageAp.setName(new LocaleString(imgName));
            imageAp.setClickable(true);
            panelAp.getItems().add(imageAp);
            LabelAp labelAp = new LabelAp();
            labelAp.setKey(LABEL_AP + formNum);
            labelAp.setId(LABEL_AP + formNum);
            labelAp.setAutoTextWrap(true);
            ILocaleString appName = dynamicObject.getLocaleString(APP_NAME);
            labelAp.setName(new LocaleString(appName.getLocaleValue()));
            Style style = new Style();
            Margin margin = new Margin();
            margin.setTop("7px");
            style.setMargin(margin);
            labelAp.setStyle(style);
            labelAp.setFontSize(13);
            panelAp.getItems().add(labelAp);
            contentAp.getItems().add(panelAp);
        }
        return contentAp;
    }

    /**
     * 创建动态可渲染的content
     *
     * @param name
     * @return
     */
    private FlexPanelAp initFlexPanelContent(String name) {
        // Reads and raises the render counter for name and names the panel with the raised value.
        // A blank counter counts as 0, so the first home panel is homeflexcontent1 and the counter
        // becomes 1. createControl relies on this increment to find the previous panel. Home is a
        // wrapping row of tiles; manage switches to a non-wrapping, stretched column.
        String s = pageCache.get(name + PAGE_TIMES);
        int time = StringUtils.isBlank(s) ? 0 : Integer.parseInt(s);
        String key = name + FLEX_CONTENT + (time + 1);
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setId(key);
        panelAp.setKey(key);
        panelAp.setShrink(1);
        panelAp.setGrow(1);
        panelAp.setDirection(ROW);
        panelAp.setWrap(true);
        panelAp.setAlignItems(FLEX_START);
        panelAp.setJustifyContent(FLEX_START);
        if (MANAGE.equals(name)) {
            panelAp.setDirection("column");
            panelAp.setWrap(false);
            panelAp.setAlignItems(STRETCH);
            panelAp.setShrink(0);
            panelAp.setGrow(0);
        }
        pageCache.put(name + PAGE_TIMES, String.valueOf(time + 1));
        return panelAp;
    }

    /**
     * 创建动态渲染的外边容器
     *
     * @param identifying
     * @return
     */
    private FlexPanelAp initFlexPanel(String identifying) {
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey(FLEX_AP + identifying);
        panelAp.setShrink(0);
        panelAp.setGrow(0);
        panelAp.setDirection(COLUMN);
        panelAp.setAlignItems(CENTER);
        panelAp.setAlignContent(CENTER);
        panelAp.setJustifyContent(CENTER);
        panelAp.setWidth(new LocaleString("72px"));
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("8px");
        margin.setRight("8px");
        margin.setBottom("8px");
        margin.setTop("8px");
        style.setMargin(margin);
        panelAp.setStyle(style);
        return panelAp;
    }

    /**
     * 加载轻应用配置数据
     *
     * @return
     */
    private DynamicObject[] loadDataArray() {
        // Loads once per service instance and then reuses the array for click lookups.
        if (dynamicObjects == null) {
            dynamicObjects = loadDataArrayFromDB();
        }
        return dynamicObjects;
    }

    /**
     * 从数据库加载轻应用配置数据
     * 
     * @return
     */
    private DynamicObject[] loadDataArrayFromDB() {
        // Only records whose enable equals 1, sorted by id.
        return BusinessDataServiceHelper.load(MOBILE_LIGHT_APP, SELECT_CLOUNM,
                new QFilter[] {new QFilter("enable", "=", VALUE_ONE)}, ID);
    }

    /**
     * 移动端管理页面删除页面_点击事件
     */
    private void mobileMaShowClick(EventObject evt, AbstractFormPlugin plugin) {
        // Delete asks for confirmation with the app name inserted into the message; the answer
        // returns under delete_form and is handled by doDelete. Modify opens the modify page with
        // this page's pk.
        Control source = (Control)evt.getSource();
        if (LABEL_CLOSE.equals(source.getKey())) {
            formView.close();
        }
        if (LABEL_DELETE.equals(source.getKey())) {
            String formName = getFormName();
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(KEY_DELETE, plugin);
            String strDeleteConfirmTip =
                    ResManager.loadKDString("确定要删除《%s》吗？此操作不可撤销。", "LightAppMobileService_0", BOS_PORTAL_PLUGIN);
            String msg = String.format(strDeleteConfirmTip, formName);
            formView.showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Delete, confirmCallBacks);
        }
        if (LABEL_MODIFY.equals(source.getKey())) {
            showAppModifyForm(plugin);
        }
    }

    /**
     * 显示应用功能的配置页面
     *
     * @param plugin
     */
    private void showAppModifyForm(AbstractFormPlugin plugin) {
        // When the current form has no pk, the modify page starts empty, loadModifyData returns
        // early and saveData creates a new record.
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setCustomParam("pk", formView.getFormShowParameter().getCustomParam("pk"));
        parameter.setFormId(MOBILE_LIGHT_APP_MODIFY);
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Floating);
        parameter.setOpenStyle(openStyle);
        parameter.setShowTitle(true);
        // The app_modify callback id is not handled in confirmListClosed.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "app_modify");
        parameter.setCloseCallBack(closeCallBack);
        formView.showForm(parameter);
    }

    /**
     * 移动端管理页面_control点击事件
     */
    private void controlClickMa(EventObject evt, AbstractFormPlugin plugin) {
        // Return refreshes the opener and closes. The add image or label opens an empty modify
        // page. Any other click is taken as a row control, reduced to the record id and used to
        // open that record's detail page.
        Control control = (Control)evt.getSource();
        if (FLEXRETURN.equals(control.getKey())) {
            closeParent();
            formView.close();
            return;
        }
        if (IMAGE_ADD_APP.equals(control.getKey()) || LABEL_ADD_APP.equals(control.getKey())) {
            showAppModifyForm(plugin);
            return;
        }
        String key = getManageClickKey(control);
        DynamicObject dynamicObject = getCurrentDynamicObject(loadDataArray(), key);
        showManageModifyForm(dynamicObject, plugin);
    }

    /**
     * 手机端首页点击，事件控制
     */
    private void controlClick(EventObject evt) {
        // flexpanelap4 opens the manage list. Any other control is reduced to its record id and its
        // target is shown; an unmatched key yields null and showDisplayForm does nothing.
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if ("flexpanelap4".equals(key)) {
            showManagerAppForm();
            return;
        }
        DynamicObject dynamicObject = getCurrentDynamicObject(loadDataArray(), getManageClickKey(control));
        // 展示表单或者url
        showDisplayForm(dynamicObject);
    }

    /**
     * Stores lists and maps as JSON in the page cache's big-object area; getPkCache and
     * getPkMapCache read them back and return empty collections when nothing was stored.
     */
    private void savePkCache(Object pks, String key) {
        pageCache.putBigObject(key, SerializationUtils.toJsonString(pks));
    }

    private List<String> getPkCache(String key) {
        String iconPkValue = pageCache.getBigObject(key);
        if (StringUtils.isNotBlank(iconPkValue)) {
            return (List<String>)SerializationUtils.fromJsonString(iconPkValue, List.class);
        }
        return Collections.emptyList();
    }

    /**
     * Resolves the selected key to the stored page number through the page tab's id map, then
     * returns the cached page entry whose number matches it. It returns null when no list is
     * cached.
     */
    private Map<String, String> getDataInfoCache(String key, String number) {
        String data = pageCache.getBigObject(key);
        Map<String, String> pkMapCache = getPkMapCache(PAGE_PK_VALUES + TAB_PAGE);
        String value = pkMapCache.get(number);
        if (StringUtils.isNotBlank(data)) {
            List<Map<String, String>> infoList = (List<Map<String, String>>)SerializationUtils.fromJsonString(data,
                    List.class);
            for (Map<String, String> map : infoList) {
                if (value.equals(map.get("number"))) {
                    return map;
                }
            }
        }
        return null;
    }

    /**
     * Returns an empty map when nothing is stored under the key, so callers can test isEmpty or
     * get without a null check.
     */
    private Map<String, String> getPkMapCache(String key) {
        String iconPkValue = pageCache.getBigObject(key);
        if (StringUtils.isNotBlank(iconPkValue)) {
            return (Map<String, String>)SerializationUtils.fromJsonString(iconPkValue, Map.class);
        }
        return Collections.emptyMap();
    }

    /**
     * Hides one panel and shows the other, used to switch between the form and URL panels.
     */
    private void setVisibleValue(String falseName, String trueName) {
        formView.setVisible(false, new String[] {falseName});
        formView.setVisible(true, new String[] {trueName});
    }

    /**
     * A blank number, or one with no form config or caption, changes nothing. Otherwise the
     * caption is shown in that side's form label, and the number is cached as the bound page that
     * getSaveFormNum uses when no page was picked.
     */
    private void setFormNameByNum(String formId, PageFormInfo pageFormInfo) {
        if (StringUtils.isBlank(formId)) {
            return;
        }
        FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
        if (formConfig == null || formConfig.getCaption() == null) {
            return;
        }
        setFormNameValue(formConfig.getCaption().getLocaleValue(), pageFormInfo);
        pageCache.put(pageFormInfo.getBindPageCacheKey(), formId);
    }

    /**
     * 设置value值
     *
     * @param localeValue
     */
    private void setFormNameValue(String localeValue, PageFormInfo pageFormInfo) {
        // Shows the side's form label and hides its selection tip before setting the text.
        formView.setVisible(true, new String[] {pageFormInfo.getFormLabel()});
        formView.setVisible(false, new String[] {pageFormInfo.getSelectTipLabel()});
        Label labelForm = formView.getControl(pageFormInfo.getFormLabel());
        labelForm.setText(localeValue);
    }

    /**
     * Only the first change in the set is read. Type 1 shows the form panel and re-shows the names
     * of pages bound earlier; type 2 makes the mobile url field mandatory and shows the URL panel.
     * Other values change nothing.
     */
    private void modifyChange(PropertyChangedArgs e) {
        // 控制“移动设备类型”下面的选择框
        if (FORM_TYPE.equals(e.getProperty().getName())) {
            ChangeData changeData = e.getChangeSet()[0];
            PageFormInfo mobileFormInfo = buildPageFormInfo("mobile");
            PageFormInfo pcFormInfo = buildPageFormInfo("pc");
            if (VALUE_ONE.equals(changeData.getNewValue())) {
                setVisibleValue("urlpanel", "formpanel");
                String formId = pageCache.get(mobileFormInfo.getBindPageCacheKey());
                if (StringUtils.isNotBlank(formId)) {
                    setFormNameByNum(formId, mobileFormInfo);
                }
                String pcFormId = pageCache.get(pcFormInfo.getBindPageCacheKey());
                if (StringUtils.isNotBlank(pcFormId)) {
                    setFormNameByNum(pcFormId, pcFormInfo);
                }
            }
            if (VALUE_TWO.equals(changeData.getNewValue())) {
                TextEdit textEdit = formView.getControl(mobileFormInfo.getUrlKey());
                textEdit.setMustInput(true);
                setVisibleValue("formpanel", "urlpanel");
            }
        }

    }

    /**
     * 统一隐藏列表中的对象
     *
     * @param visibleList
     */
    private void setVisibleFalse(List<String> visibleList) {
        // Hides each check icon one by one, so none appears selected after a render.
        for (String s : visibleList) {
            formView.setVisible(false, new String[] {s});
        }
    }

    /**
     * A blank counter counts as 0, which makes the first render build index 0.
     */
    private Integer getTabTimes(String tab) {
        String times = pageCache.get(tab + "times");
        if (StringUtils.isNotBlank(times)) {
            return Integer.parseInt(times);
        }
        return 0;
    }

    /**
     * 显示对应的flexpage
     *
     * @param tab
     */
    private String showCurrentFlex(String tab) {
        // Shows the container for the tab and hides the other three; an unknown tab changes
        // nothing and returns null.
        if (TAB_CLOUD.equals(tab)) {
            formView.setVisible(true, new String[] {FLEXCLOUD});
            formView.setVisible(false, new String[] {FLEXAPP, FLEXGROUP, FLEXPAGE});
            return FLEXCLOUD;
        } else if (TAB_APP.equals(tab)) {
            formView.setVisible(true, new String[] {FLEXAPP});
            formView.setVisible(false, new String[] {FLEXCLOUD, FLEXGROUP, FLEXPAGE});
            return FLEXAPP;
        } else if (TAB_GROUP.equals(tab)) {
            formView.setVisible(true, new String[] {FLEXGROUP});
            formView.setVisible(false, new String[] {FLEXCLOUD, FLEXAPP, FLEXPAGE});
            return FLEXGROUP;
        } else if (TAB_PAGE.equals(tab)) {
            formView.setVisible(true, new String[] {FLEXPAGE});
            formView.setVisible(false, new String[] {FLEXCLOUD, FLEXAPP, FLEXGROUP});
            return FLEXPAGE;
        }
        return null;
    }

    /**
     * DynamicObjectCollection转换成PageDataInfo
     *
     * @param data
     * @return
     */
    private List<PageDataInfo> changeToDataInfo(DynamicObjectCollection data) {
        // Copies id, number and name from each row; null or empty input gives an empty list.
        if (data == null || data.isEmpty()) {
            return Collections.emptyList();
        }
        List<PageDataInfo> dataInfo = new ArrayList<>(data.size());
        for (DynamicObject datum : data) {
            dataInfo.add(new PageDataInfo(datum.getString(ID), datum.getString("number"), datum.getString("name")));
        }
        return dataInfo;
    }

    /**
     * Function packets supply id, number and the localized value of their name.
     */
    private List<PageDataInfo> changeToDataInfo(List<AppFunctionPacketElement> data) {
        if (data == null || data.isEmpty()) {
            return Collections.emptyList();
        }
        List<PageDataInfo> dataInfo = new ArrayList<>(data.size());
        for (AppFunctionPacketElement datum : data) {
            dataInfo.add(new PageDataInfo(datum.getId(), datum.getNumber(), datum.getName().getLocaleValue()));
        }
        return dataInfo;
    }

    private List<PageDataInfo> changeToDataInfo(JSONArray data) {
        if (data == null || data.isEmpty()) {
            return Collections.emptyList();
        }
        List<PageDataInfo> dataInfo = new ArrayList<>(data.size());
        for (Object datum : data) {
            JSONObject json = (JSONObject)datum;

            // Page entries use the number as both id and number, so the label keys built in
            // renderPageData are page numbers.
            dataInfo.add(new PageDataInfo(json.getString("number"), json.getString("number"), json.getString("name")));
        }
        // The whole list is cached under page_tab_dataInfo so getDataInfoCache can return the full
        // entry when the picker confirms.
        pageCache.putBigObject(PAGE_TAB_DATA_INFO, SerializationUtils.toJsonString(dataInfo));
        return dataInfo;
    }
}
