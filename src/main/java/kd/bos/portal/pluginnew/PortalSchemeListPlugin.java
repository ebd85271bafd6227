/*
 * Runs the list page for portal schemes, with a cloud-and-application tree on the left that
 * filters the scheme list. Before the enable toolbar item runs, the selected disabled schemes are
 * checked so that at most one global or one per-user scheme is enabled per page type and
 * application. Operation hooks guard the edit-lock operations, open the import and export forms,
 * and clear cached main-page data after changes. getChildNode builds the tree and leaves two
 * values in the page cache: application names keyed by id, and a cloud-to-applications map.
 * generateTreeListFilter and the list data provider later read those values back.
 */
package kd.bos.portal.pluginnew;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.AdminAppResult;
import kd.bos.portal.constant.SchemeType;
import kd.bos.portal.util.MainPageSchemeUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class PortalSchemeListPlugin extends AbstractTreeListPlugin implements TreeNodeClickListener {
    private static final String NODESUFFIX_CLOUD = "#cloud";
    private static final String NODESUFFIX_APP = "#app";
    private static final String PNL_TREEBTN = "flexpanel_treebtn";
    private static final String CTRL_TREEVIEW = "treeview";
    private static final String PGCACHE_CLOUDAPPMAP = "pgCache_CloudAppMap";
    private static final String USER_LIST = "billlistap";
    public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    private static final String TBLENABLE = "tblenable";
    private static final String ENABLE_STATUS = "2";
    private static final String IMPORTSCHEME = "importscheme";
    private static final String EXPORT_SCHEME = "exportscheme";
    private static final String INSTALLAPP_SCHEME = "bos_installapp_scheme";
    private static final Log logger = LogFactory.getLog(PortalSchemeListPlugin.class);

    private String getSysSchemeTipMsg() {
        return ResManager.loadKDString("只允许启用一个全局方案。", "PortalSchemeListPlugin_6", BOS_PORTAL_PLUGIN,
                new Object[0]);
    }

    private String getUserSchemeTipMsg() {
        return ResManager.loadKDString("同一用户，只允许启用一个个性方案。", "PortalSchemeListPlugin_7", BOS_PORTAL_PLUGIN,
                new Object[0]);
    }

    /**
     * Runs only for the enable toolbar item. If no rows are selected the click goes ahead
     * unchecked. The global-scheme check runs first and cancels the click on a conflict. Only if
     * it passes does the per-user check run. Each check looks only at selected rows of its own
     * scheme type.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemkey = evt.getItemKey();
        if (TBLENABLE.equals(itemkey)) {
            BillList billList = ((BillList) this.getView().getControl(USER_LIST));
            ListSelectedRowCollection rows = billList.getSelectedRows();
            if (rows.size() <= 0) {
                return;
            }
            Object[] pkValues = rows.getPrimaryKeyValues();
            boolean checkSysSchemeEnable = checkSysSchemeEnable(pkValues, SchemeType.SysDefScheme.getValue());
            if (!checkSysSchemeEnable) {
                this.getView().showTipNotification(this.getSysSchemeTipMsg());
                evt.setCancel(true);
                return;
            }
            boolean checkUserSchemeEnable = checkUserSchemeEnable(pkValues, SchemeType.UserScheme.getValue());
            if (!checkUserSchemeEnable) {
                this.getView().showTipNotification(this.getUserSchemeTipMsg());
                evt.setCancel(true);
            }
        }
    }

    /**
     * Returns true when enabling the selected global schemes keeps at most one enabled scheme per
     * page type. True also when no selected rows are disabled global schemes. Main-page conflicts
     * are tested before application-page conflicts.
     */
    private boolean checkSysSchemeEnable(Object[] pkValues, String schemeType) {
        DynamicObjectCollection protalSchemaObject = getSchemeByIds(pkValues, schemeType);
        if (protalSchemaObject == null || protalSchemaObject.size() <= 0) {
            return true;
        }
        boolean hasMultiEnableSysScheme = hasMultiEnableSysScheme(protalSchemaObject, schemeType);
        if (hasMultiEnableSysScheme) {
            return false;
        }
        boolean hasMultiEnableBizScheme = hasMultiEnableBizScheme(protalSchemaObject, schemeType);
        return !hasMultiEnableBizScheme;
    }

    /**
     * Per-user version of checkSysSchemeEnable: the same two-stage test, but conflicts are only
     * counted between schemes of the same creator.
     */
    private boolean checkUserSchemeEnable(Object[] pkValues, String schemeType) {
        DynamicObjectCollection protalSchemaObject = getSchemeByIds(pkValues, schemeType);
        if (protalSchemaObject == null || protalSchemaObject.size() <= 0) {
            return true;
        }
        boolean hasMultiEnableSysScheme = hasMultiEnableUserScheme(protalSchemaObject, schemeType);
        if (hasMultiEnableSysScheme) {
            return false;
        }
        boolean hasMultiEnableBizScheme = hasMultiEnableUserBizScheme(protalSchemaObject, schemeType);
        return !hasMultiEnableBizScheme;
    }

    /**
     * Reports a conflict when two or more selected schemes are main pages. It also reports one
     * when the single selected main page would join another already-enabled main scheme of the
     * same type. Passing null for the application and creator leaves those conditions out of the
     * lookup.
     */
    private boolean hasMultiEnableSysScheme(DynamicObjectCollection protalSchemaObject, String schemeType) {
        List<DynamicObject> sysMainSchemes = protalSchemaObject.stream()
                .filter(scheme1 -> "main".equals(scheme1.get("pagetype")))
                .collect(Collectors.toList());
        if (sysMainSchemes.size() > 1) {
            return true;
        }
        for (DynamicObject scheme : sysMainSchemes) {
            Long id = scheme.getLong("id");
            String pageType = scheme.getString("pagetype");
            boolean exist = hasSameTypeScheme(id, pageType, null, schemeType, null);
            if (exist) {
                return true;
            }
        }
        return false;
    }

    /**
     * Groups the selected application-page schemes by application number, with a null number
     * grouped under the empty string. Any group with two or more members is a conflict. Otherwise,
     * each application's one scheme is compared against other enabled schemes of that application.
     * For example, two selected schemes for the same application number return true without any
     * lookup.
     */
    private boolean hasMultiEnableBizScheme(DynamicObjectCollection protalSchemaObject, String schemeType) {
        Map<String, List<DynamicObject>> schemeGroup = protalSchemaObject.stream()
                .filter(scheme1 -> "app".equals(scheme1.get("pagetype")))
                .collect(Collectors.groupingBy(scheme1 -> {
                    String bizAppNum = scheme1.getString("bizapp.number");
                    return bizAppNum == null ? "" : bizAppNum;
                }));
        // Counts the groups holding more than one selected scheme. Any such group means the
        // selection alone would enable duplicates.
        long count = schemeGroup.values().stream().filter(datas -> datas.size() > 1).count();
        if (count > 0) {
            return true;
        }
        for (Map.Entry<String, List<DynamicObject>> entry : schemeGroup.entrySet()) {
            String bizapp = entry.getKey();
            List<DynamicObject> schemes = entry.getValue();
            // Each group has exactly one element here, because larger groups returned true above.
            DynamicObject scheme = schemes.get(0);
            Long id = scheme.getLong("id");
            String pageType = scheme.getString("pagetype");
            boolean exist = hasSameTypeScheme(id, pageType, bizapp, schemeType, null);
            if (exist) {
                return true;
            }
        }
        return false;
    }

    /**
     * Groups the selected main-page schemes by creator id. It reports a conflict when one creator
     * has several selected, or when a creator's one selected scheme would join that creator's
     * already-enabled main scheme.
     */
    private boolean hasMultiEnableUserScheme(DynamicObjectCollection protalSchemaObject, String schemeType) {
        Map<Long, List<DynamicObject>> userMainSchemeGroup = protalSchemaObject.stream()
                .filter(scheme1 -> "main".equals(scheme1.get("pagetype")))
                .collect(Collectors.groupingBy(scheme1 -> scheme1.getLong("creator.id")));
        long count = userMainSchemeGroup.values().stream().filter(datas -> datas.size() > 1).count();
        if (count > 0) {
            return true;
        }
        for (Map.Entry<Long, List<DynamicObject>> entry : userMainSchemeGroup.entrySet()) {
            Long creatorId = entry.getKey();
            List<DynamicObject> schemes = entry.getValue();
            DynamicObject scheme = schemes.get(0);
            Long id = scheme.getLong("id");
            String pageType = scheme.getString("pagetype");
            boolean exist = hasSameTypeScheme(id, pageType, null, schemeType, creatorId);
            if (exist) {
                return true;
            }
        }
        return false;
    }

    /**
     * Groups selected application-page schemes by a composite key of application number and
     * creator id joined by a comma. Two selected schemes from the same creator for the same
     * application therefore conflict.
     */
    private boolean hasMultiEnableUserBizScheme(DynamicObjectCollection protalSchemaObject, String schemeType) {
        Map<String, List<DynamicObject>> bizUserSchemeGroup = protalSchemaObject.stream()
                .filter(scheme1 -> "app".equals(scheme1.get("pagetype")))
                .collect(Collectors.groupingBy(scheme1 -> {
                    String bizAppNum = scheme1.getString("bizapp.number");
                    if (bizAppNum == null) {
                        bizAppNum = "";
                    }
                    long creatorid = scheme1.getLong("creator.id");
                    // Worked key: application number FIN and creator 1001 give "FIN,1001". A
                    // missing number gives ",1001", which splits back to an empty application and
                    // 1001.
                    return bizAppNum + "," + creatorid;
                }));
        long count = bizUserSchemeGroup.values().stream().filter(datas -> datas.size() > 1).count();
        if (count > 0) {
            return true;
        }
        for (Map.Entry<String, List<DynamicObject>> entry : bizUserSchemeGroup.entrySet()) {
            String key = entry.getKey();
            String[] appAndUser = key.split(",");
            String bizapp = appAndUser[0];
            // The creator part always comes from a long, so Long.valueOf gets digits, with a sign
            // if the value is negative.
            Long creator = Long.valueOf(appAndUser[1]);
            List<DynamicObject> schemes = entry.getValue();
            DynamicObject scheme = schemes.get(0);
            Long id = scheme.getLong("id");
            String pageType = scheme.getString("pagetype");
            boolean exist = hasSameTypeScheme(id, pageType, bizapp, schemeType, creator);
            if (exist) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads only those selected rows that are of the given scheme type, match the current mode
     * value and are still disabled. Rows already enabled are therefore never counted as new
     * enables.
     */
    private DynamicObjectCollection getSchemeByIds(Object[] pkValues, String schemeType) {
        String selectFields = "id,number,name,schemetype,bizapp.number,pagetype,creator.id";
        QFilter qId = new QFilter("id", "in", pkValues);
        QFilter schemeTypeFilter = new QFilter("schemetype", "=", schemeType);
        QFilter ismultiorg = new QFilter("ismultiorg", "=", CardUtils.convertModeType());
        QFilter enableFilter = new QFilter("enable", "=", false);
        QFilter[] filters = {qId.and(schemeTypeFilter).and(ismultiorg).and(enableFilter)};
        return QueryServiceHelper.query("portal_scheme", selectFields, filters);
    }

    /**
     * Looks for any other enabled scheme, excluding the given id, of the same type, mode and page
     * type. It narrows by application number when bizApp is non-null, and by creator when checking
     * user schemes. The query goes through the business-data cache, and any non-empty result
     * counts as existing.
     */
    private boolean hasSameTypeScheme(Long id, String pageType, String bizApp, String schemeType, Long creatorId) {
        QFilter idFilter = new QFilter("id", "!=", id);
        QFilter schemeTypeFilter = new QFilter("schemetype", "=", schemeType);
        QFilter ismultiorg = new QFilter("ismultiorg", "=", CardUtils.convertModeType());
        QFilter enable = new QFilter("enable", "=", true);
        QFilter pageTypeFilter = new QFilter("pagetype", "=", pageType);
        QFilter filters = idFilter.and(schemeTypeFilter).and(ismultiorg).and(enable).and(pageTypeFilter);
        if (bizApp != null) {
            QFilter bizAppFilter = new QFilter("bizapp.number", "=", bizApp);
            filters.and(bizAppFilter);
        }
        // The creator condition is added only for user schemes, so global schemes conflict across
        // all creators.
        if (SchemeType.UserScheme.getValue().equals(schemeType)) {
            QFilter userFilter = new QFilter("creator", "=", creatorId);
            filters.and(userFilter);
        }
        Map<Object, DynamicObject> schemes = BusinessDataServiceHelper.loadFromCache("portal_scheme", "id",
                new QFilter[]{filters});
        return schemes != null && schemes.size() > 0;
    }

    /**
     * Guards the two edit-lock operations. The operation is cancelled at the first selected row
     * that is a personal scheme or a system scheme. Any other operation key passes through
     * untouched.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if (operate == null) {
            return;
        }
        String key = operate.getOperateKey();
        if ("disableedit".equals(key) || "enableedit".equals(key)) {
            BillList billList = ((BillList) this.getView().getControl(USER_LIST));
            ListSelectedRowCollection rows = billList.getSelectedRows();
            Object[] rowPkArr = rows.getPrimaryKeyValues();
            // The primary-key array is turned into a list for the in-filter. Only schemetype and
            // sysscheme are fetched, since nothing else is read.
            QFilter idFilter = new QFilter("id", "in", Stream.of(rowPkArr).collect(Collectors.toList()));
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("portal_scheme",
                    "schemetype,sysscheme",
                    new QFilter[]{idFilter});
            for (DynamicObject dynamicObject : dynamicObjects) {
                String schemeType = dynamicObject.getString("schemetype");
                if (SchemeType.UserScheme.getValue().equals(schemeType)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("个性化方案不支持此操作。", "PortalSchemeListPlugin_9",
                                    BOS_PORTAL_PLUGIN, new Object[0]));
                    args.setCancel(true);
                    return;
                }
                boolean sysscheme = dynamicObject.getBoolean("sysscheme");
                if (sysscheme) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("系统方案不支持此操作。", "PortalSchemeListPlugin_10", BOS_PORTAL_PLUGIN,
                                    new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * Acts only when the operation did not report failure. A null result is treated as success.
     * The key is lower-cased with the English locale so the comparison does not depend on the
     * server's default locale.
     */
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String itemkey = evt.getOperateKey();
        OperationResult opResult = evt.getOperationResult();
        if (opResult != null && !opResult.isSuccess()) {
            return;
        }
        switch (itemkey.toLowerCase(Locale.ENGLISH)) {
            case IMPORTSCHEME:
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId(INSTALLAPP_SCHEME);
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(fsp);
                break;
            case EXPORT_SCHEME:
                BillList billList = ((BillList) this.getView().getControl(USER_LIST));
                ListSelectedRowCollection rows = billList.getSelectedRows();
                Object[] pkValues = rows.getPrimaryKeyValues();
                // Export needs at least one and at most 100 selected schemes. For example, 101
                // selected rows show the limit tip and no progress form opens.
                if (pkValues.length == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择要执行的数据。", "PortalSchemeListPlugin_0", BOS_PORTAL_PLUGIN,
                                    new Object[0]));
                    return;
                }
                if (pkValues.length > 100) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("单次最多导出100个方案，请减少方案数量后再操作。",
                                    "PortalSchemeListPlugin_8", BOS_PORTAL_PLUGIN, new Object[0]));
                    return;
                }
                showProgressForm();
                break;
            case "disableedit":
                changeIsEdit(false);
                break;
            case "enableedit":
                changeIsEdit(true);
                break;
            // Enable, disable and delete change which schemes are active, so the cached main-page
            // data is dropped.
            case "enable":
            case "disable":
            case "delete":
                removeCache();
                break;
            default:
                break;
        }
    }

    /**
     * Clears the entity cache of each table that holds main-page assignments and layout groups, so
     * later reads see the changed schemes. A failure is logged at info level and not rethrown, so
     * the operation that triggered it still completes.
     */
    private void removeCache() {
        List<String> tableNameList = Stream.of("t_bas_usermainpage",
                "t_bas_mainpagelayoutgroup",
                "t_bas_orgmainpage",
                "t_bas_rolesmainpage",
                "t_bas_usertypesmainpage",
                "t_bas_usersmainpage").collect(Collectors.toList());
        try {
            for (String tableName : tableNameList) {
                DataEntityCacheManager defaultScheme = new DataEntityCacheManager(tableName);
                defaultScheme.removeByDt();
            }
        }
        catch (Exception e) {
            logger.info("removeCache error", e);
        }
    }

    /**
     * Opens the export progress form as a modal. The parameters it passes are the app id, the
     * list's entity number and name, and the list model's achieve and route keys. The entity name
     * falls back to the form config caption when the shown caption is blank.
     */
    private void showProgressForm() {
        String entityNumber = ((ListView) getView()).getBillFormId();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_portal_schexpprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customParams = showParameter.getCustomParams();
        customParams.put("ServiceAppId", this.getView().getFormShowParameter().getServiceAppId());
        customParams.put("entitynumber", entityNumber);
        String caption = this.getView().getFormShowParameter().getCaption();
        customParams.put("entityname",
                StringUtils.isBlank(caption) ? this.getView().getFormShowParameter().getFormConfig().getCaption()
                        .getLocaleValue() : caption);
        customParams.put("achieveKey", this.getAchieveKey());
        customParams.put("routeKey", this.getRouteKey());
        this.getView().showForm(showParameter);
    }

    private boolean isBillView() {
        return this.getView() instanceof IBillView;
    }

    /**
     * Reads the key from the list control's model. It returns null when the view is a bill view
     * rather than a list.
     */
    private String getAchieveKey() {
        if (!this.isBillView()) {
            IListView listview = (IListView) this.getView();
            BillList billList = (BillList) listview.getControl(USER_LIST);
            return billList.getListModel().getAchiveKey();
        }
        return null;
    }

    private String getRouteKey() {
        if (!this.isBillView()) {
            IListView listview = (IListView) this.getView();
            BillList billList = (BillList) listview.getControl(USER_LIST);
            return billList.getListModel().getRouteKey();
        }
        return null;
    }

    /**
     * Sets the edit flag on the selected schemes. Only rows whose flag currently differs are
     * loaded, so rows already in the target state are not saved again. For example, enableedit
     * loads rows where isedit is false and sets them to true. The caches are cleared and the list
     * refreshed afterwards so the new flags show.
     */
    private void changeIsEdit(boolean isEdit) {
        BillList billList = ((BillList) this.getView().getControl(USER_LIST));
        ListSelectedRowCollection rows = billList.getSelectedRows();
        Object[] pkValues = rows.getPrimaryKeyValues();
        QFilter idFilter = new QFilter("id", "in", Stream.of(pkValues).collect(Collectors.toList()));
        QFilter editFilter = new QFilter("isedit", "=", !isEdit);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("portal_scheme", "id, isedit",
                new QFilter[]{idFilter, editFilter});
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("isedit", isEdit);
        }
        SaveServiceHelper.update(dynamicObjects);
        removeCache();
        ((ListView) this.getView()).refresh();
    }

    /**
     * Registers this plugin for tree node clicks only when the tree control exists on the form.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tv = ((TreeView) this.getControl(CTRL_TREEVIEW));
        if (tv != null) {
            tv.addTreeNodeClickListener(this);
        }
    }

    /**
     * If the list was opened from an application page, caches that page's caption under the
     * application's id. The list data provider later shows that caption as the application name.
     * Lookup failures are only logged, so the list still opens.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        IFormView appView = this.getView().getViewNoPlugin(parentPageId);
        if (appView != null) {
            try {
                String appName = appView.getFormShowParameter().getCaption();
                String appNumber = appView.getFormShowParameter().getAppId();
                if (StringUtils.isNotBlank(appName) && StringUtils.isNotBlank(appNumber)) {
                    AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
                    this.getPageCache().put(appInfo.getId(), appName);
                }
            }
            catch (Exception ex) {
                logger.info("getAppInfo error", ex);
            }
        }
        TreeView treeView = ((TreeView) this.getControl(CTRL_TREEVIEW));
        if (treeView != null) {
            treeView.focusNode(this.getTreeModel().getRoot());
        }
        // When main-page SQL is ignored, the import button is hidden.
        if (MainPageSchemeUtil.isIgnoreSql()) {
            this.getView().setVisible(false, new String[]{IMPORTSCHEME});
        }
    }

    /**
     * Builds the root node and its cloud children in one pass, then makes the root the current
     * node.
     */
    public void initializeTree(EventObject e) {
        TreeNode root = this.getTreeModel().createRootNode();
        String rootId = root.getId();
        List<TreeNode> forAddTreeNodes = getChildNode(rootId);
        root.addChildren(forAddTreeNodes);
        this.getTreeModel().setRoot(root);
        this.getTreeModel().setCurrentNodeId(root.getId());
    }

    /**
     * Builds cloud nodes with application children, but only for the fixed node id compared below;
     * every other id, including cloud and application nodes on refresh, gets an empty list. An
     * application is kept only if an existing layout uses it, it is not disabled, and, when the
     * user's admin range applies, it is one of the user's admin applications. Clouds left with no
     * applications are dropped. The page cache then receives the application names and the
     * cloud-to-applications map.
     */
    public List<TreeNode> getChildNode(String curNodeId) {
        if (StringUtils.isBlank(curNodeId)) {
            return new ArrayList<>(0);
        }
        List<TreeNode> forAddTreeNodes = new ArrayList<>(0);
        if (curNodeId.equals("8609760E-EF83-4775-A9FF-CCDEC7C0B689")) {
            JSONArray allCloudAppsInSystem = BizAppServiceHelp.getAllAppInfo();
            if (allCloudAppsInSystem == null || allCloudAppsInSystem.size() == 0) {
                return forAddTreeNodes;
            }
            Set<String> allDistinctAppIdInScheme = getAllDistinctAppIdInScheme();
            Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
            Long userId = RequestContext.get().getCurrUserId();
            AdminAppResult appResult = PermissionServiceHelper.getAdminApps(userId);
            Set<String> adminAppIds = new HashSet<>(appResult.getAppIds());
            Map<String, String> appIdAndNameMap = new HashMap<String, String>(16);
            Map<String, List<String>> cloudAppMap = new HashMap<String, List<String>>(16);
            // each entry holds the cloud first, followed by its apps
            for (Object data : allCloudAppsInSystem) {
                JSONArray cloudAndApp = (JSONArray) data;
                JSONObject cloud = (JSONObject) cloudAndApp.get(0);
                if (cloud == null) {
                    continue;
                }
                String cloudId = cloud.getString("id");
                JSONObject cloudNameJSONObject = cloud.getJSONObject("name");
                String cloudName = this.getLocalValue(cloudNameJSONObject);
                if (StringUtils.isBlank(cloudName)) {
                    continue;
                }
                List<String> appIds = new ArrayList<String>(0);
                List<TreeNode> appTreeNodes = new ArrayList<TreeNode>(0);
                for (Object cloudOrApp : cloudAndApp) {
                    JSONObject app = (JSONObject) cloudOrApp;
                    // The cloud element itself is also in the array, and it is skipped here by its
                    // iscloud key.
                    if (app.get("iscloud") != null) {
                        continue;
                    }
                    String appId = app.getString("id");
                    // Because && binds tighter than ||, this reads as: outside the admin range
                    // when a range applies, or not used by any layout, or disabled.
                    if (appResult.needAdminAppRange() && !adminAppIds.contains(appId)
                            || !allDistinctAppIdInScheme.contains(appId) || disabledAppIds.contains(appId)) {
                        continue;
                    }
                    JSONObject appNameJSONObject = app.getJSONObject("name");
                    String appName = this.getLocalValue(appNameJSONObject);
                    if (StringUtils.isBlank(appName)) {
                        continue;
                    }
                    TreeNode appNode = new TreeNode();
                    // Node ids carry a #cloud or #app suffix, and generateTreeListFilter later
                    // strips it back to the raw id.
                    appNode.setParentid(cloudId + "#cloud");
                    appNode.setId(appId + "#app");
                    appNode.setText(appName);
                    appIdAndNameMap.put(appId, appName);
                    appTreeNodes.add(appNode);
                    appIds.add(appId);
                }
                if (appTreeNodes.size() == 0) {
                    continue;
                }
                if (appIds.size() > 0) {
                    cloudAppMap.put(cloudId, appIds);
                }
                TreeNode cloudNode = new TreeNode();
                cloudNode.setParentid(curNodeId);
                String cloudNodeId = cloudId + "#cloud";
                cloudNode.setId(cloudNodeId);
                cloudNode.setText(cloudName);
                cloudNode.addChildren(appTreeNodes);
                forAddTreeNodes.add(cloudNode);
            }
            if (appIdAndNameMap.size() > 0) {
                getPageCache().put(appIdAndNameMap);
            }
            // The map is written even when empty, so a later cloud-node filter can read it from
            // the cache.
            getPageCache().put("pgCache_CloudAppMap", SerializationUtils.toJsonString(cloudAppMap));
        }
        return forAddTreeNodes;
    }

    /**
     * Prefers the entry keyed by the current language's enum name. Otherwise it parses the whole
     * JSON as a LocaleString and takes its locale value, and if parsing fails it returns the raw
     * JSON text. Null input gives an empty string.
     */
    private String getLocalValue(JSONObject jsonObject) {
        if (jsonObject == null) {
            return "";
        }
        String value = jsonObject.getString(RequestContext.get().getLang().name());
        if (StringUtils.isNotBlank(value)) {
            return value;
        }
        String localName = jsonObject.toString();
        try {
            LocaleString localeString = (LocaleString) SerializationUtils.fromJsonString(localName, LocaleString.class);
            localName = localeString.getLocaleValue();
            return localName;
        } catch (Exception e) {
            return localName;
        }
    }

    /**
     * Collects every non-blank application id that appears in the main-page layout table. The
     * handler fills the captured set and returns null, since its return value is not used.
     */
    private Set<String> getAllDistinctAppIdInScheme() {
        Set<String> allAppIds = new HashSet<String>();
        String sql = "select distinct fbizappid from t_bas_mainpagelayout";
        DB.query(DBRoute.basedata, sql, new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    String appId = rs.getString("fbizappid");
                    if (StringUtils.isBlank(appId)) {
                        continue;
                    }
                    allAppIds.add(appId);
                }
                return null;
            }
        });
        return allAppIds;
    }

    /**
     * Marks the event cancelled and supplies only the application filter built from the clicked
     * node. A node whose id yields no filter, such as the root, adds no condition.
     */
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        e.setCancel(true);
        QFilter subOrgFilter = generateTreeListFilter(e.getNodeId().toString());
        if (subOrgFilter != null) {
            e.addQFilter(subOrgFilter);
        }
    }

    public void initTreeToolbar(EventObject e) {
        this.getView().setVisible(false, new String[]{PNL_TREEBTN});
    }

    /**
     * Children are rebuilt through getChildNode, which returns nothing for cloud and application
     * nodes.
     */
    public void refreshNode(RefreshNodeEvent e) {
        String curNodeId = (String) e.getNodeId();
        e.setChildNodes(getChildNode(curNodeId));
    }

    /**
     * Maps a node id to a bizapp in-filter. For "A1#app", the text before the first '#' gives the
     * single id A1. For "C1#cloud", C1 is looked up in the cached cloud map. Any other id returns
     * null, meaning no filter.
     */
    private QFilter generateTreeListFilter(String nodeId) {
        QFilter filter = null;
        if (StringUtils.isBlank(nodeId)) {
            return filter;
        }
        Map<String, List<String>> cloudAppMap = (Map) SerializationUtils
                .fromJsonString(getPageCache().get("pgCache_CloudAppMap"), Map.class);
        List<String> appIds = null;
        if (nodeId.endsWith("#app")) {
            String appId = nodeId.substring(0, nodeId.indexOf('#'));
            appIds = new ArrayList<String>();
            appIds.add(appId);
        }
        else if (nodeId.endsWith("#cloud")) {
            String cloudId = nodeId.substring(0, nodeId.indexOf('#'));
            appIds = cloudAppMap.get(cloudId);
        }
        if (appIds != null) {
            filter = new QFilter("bizapp", "in", appIds);
        }
        return filter;
    }

    /**
     * Always restricts the list to the current mode value. Unless opened with schemeSwitchF7 set
     * to "true", it also limits rows to applications that are visible, deployed with status "2",
     * not disabled and, when an admin range applies, inside it. Main-page schemes are attached
     * through the or condition.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String modeType = CardUtils.convertModeType();
        List<QFilter> qFilters = e.getQFilters();
        qFilters.add(new QFilter("ismultiorg", "=", modeType));

        String value = (String) this.getView().getFormShowParameter().getCustomParam("schemeSwitchF7");
        if ("true".equals(value)) {
            return;
        }
        DynamicObjectCollection allBizApps = BizAppServiceHelp.getAllBizApps();
        Set<String> allAppIds = (Set<String>) allBizApps.stream().filter(app -> {
            boolean visible = app.getBoolean("visible");
            String deployStatus = app.getString("deploystatus");
            return visible && ENABLE_STATUS.equals(deployStatus);
        }).map(appObj -> appObj.getString("id")).collect(Collectors.toSet());
        Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
        if (!CollectionUtils.isEmpty(disabledAppIds)) {
            allAppIds.removeAll(disabledAppIds);
        }
        Long userId = RequestContext.get().getCurrUserId();
        AdminAppResult appResult = PermissionServiceHelper.getAdminApps(userId);
        if (appResult.needAdminAppRange()) {
            Set<String> appIds = new HashSet<>(appResult.getAppIds());
            allAppIds.retainAll(appIds);
        }
        QFilter qFilter = new QFilter("bizapp", "in", allAppIds);
        QFilter mainPageTypeFilter = new QFilter("pagetype", "=", "main");
        qFilter.or(mainPageTypeFilter);
        qFilters.add(qFilter);
    }

    /**
     * Wraps the default provider so each fetched page can show an application name taken from the
     * page cache, which getChildNode or afterCreateNewData filled.
     */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                if (rows.isEmpty()) {
                    return rows;
                }
                for (DynamicObject row : rows) {
                    DynamicObject bizApp = row.getDynamicObject("bizapp");
                    if (bizApp == null) {
                        continue;
                    }
                    String appId = bizApp.getString("id");
                    String name = PortalSchemeListPlugin.this.getView().getPageCache().get(appId);
                    ILocaleString nameLocal = bizApp.getLocaleString("name");
                    String curName = "";
                    if (nameLocal != null) {
                        curName = nameLocal.getLocaleValue();
                    }
                    // Rows are left as they are when the application has no cached name or its own
                    // localized name is null. The name is overwritten only when the cached name
                    // differs, for example when the cached caption differs from the stored
                    // application name.
                    if (curName == null || name == null) {
                        continue;
                    }
                    if (!curName.equals(name)) {
                        row.set("bizapp.name", name);
                    }
                }
                return rows;
            }
        });
    }
}
