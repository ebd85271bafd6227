/*
 * Backs a form that lets the user pick one form (bill) from a list and hands its number and name
 * back to the opening page. The list only shows forms whose inheritpath starts with a fixed prefix
 * and whose type is not "2". It is narrowed by app in one of two ways: to the forms of the current
 * app when cross-app card configuration is not enabled, or, for non-admin users, to the apps they
 * have permission for. A custom data provider turns app-name filters into app-id filters and shows
 * app names in the bizappid column. The search box adds number/name filters, and the OK button
 * returns the selected row to the parent and closes the form.
 */
package kd.bos.portal.pluginnew;

import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.param.CustomParam;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.portal.util.PortalUsableFuncUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 自定义卡片单据列表界面插件
 */
public class CustomCardFormListPlugin extends AbstractFormPlugin implements SearchEnterListener {
    /**
     * Shared logger, also passed to PortalUsableFuncUtil when the permitted app ids are looked up.
     */
    private static Log logger = LogFactory.getLog(CustomCardFormListPlugin.class);

    public static final String BILLLIST = "billlistap";
    /** 确认 */
    public static final String BTN_OK = "btn_ok";
    /** 不根据应用过滤 */
    public static final String FSP_NOAPPFILTER = "FormShowParam_NoAppFilter";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The first load uses a null event, so no search filter is added before the list is
        // refreshed.
        super.afterCreateNewData(e);
        // 刷新单据列表
        refreshBilllist(null);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 确定按钮
        Button btnOk = this.getControl(BTN_OK);
        // Clicks on the OK button are routed to click() below.
        btnOk.addClickListener(this);

        Search search = (Search) this.getView().getControl("searchap");
        search.getItems();

        // Pressing Enter in the search box calls search(), which refreshes the list with a text
        // filter.
        search.addEnterListener(this);
    }

    @Override
    public void initialize() {
        BillList billList = this.getControl(BILLLIST);
        // Registered in initialize so that every list load, including paging and refreshes, goes
        // through the provider below.
        billList.addCreateListDataProviderListener(new CreateListDataProviderListener() {
            @Override
            public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
                beforeCreateListDataProviderArgs.setListDataProvider(new ListDataProvider() {
                    @Override
                    public DynamicObjectCollection getData(int start, int limit) {
                        // These are the list's current filters, including those entered by the
                        // user in the list's own filter UI.
                        List<QFilter> qFilters = this.getQFilters();
                        // 按应用名称过滤时，转换为按应用id过滤
                        for (QFilter qFilter : qFilters) {
                            // The bizappid column shows app names (see the loop further down), so
                            // a user filter on it holds a name. Example: bizappid like "%HR%"
                            // becomes name like "%HR%" on bos_devportal_bizapp, and the matching
                            // ids replace it as bizappid in [ids]. Filters that already use "in",
                            // such as the permission filter added in initialize, are left as they
                            // are.
                            if ("bizappid".equals(qFilter.getProperty()) && !qFilter.getCP().equals("in")) {
                                QFilter filter = new QFilter("name", qFilter.getCP(), qFilter.getValue());
                                DynamicObjectCollection query =
                                    QueryServiceHelper.query("bos_devportal_bizapp", "id", new QFilter[] {filter});
                                List<String> ids =
                                    query.stream().map(dynamicObject -> dynamicObject.getString("id")).collect(Collectors.toList());
                                // The filter is changed in place so that super.getData picks up
                                // the id-based form.
                                qFilter.__setCP("in");
                                qFilter.__setValue(ids);
                            }
                        }
                        // Loads the page of rows that starts at start and holds at most limit
                        // rows.
                        DynamicObjectCollection rows = super.getData(start, limit);
                        if (rows.isEmpty()) {
                            return rows;
                        } else {
                            // A null bizappid is mapped to "" so that the id set used in the query
                            // below holds no null.
                            Set<String> appIds = rows.stream().map((row) -> {
                                String bizAppId = row.getString("bizappid");
                                return bizAppId != null ? bizAppId : "";
                            }).collect(Collectors.toSet());
                            QFilter idFilter = new QFilter("id", "in", appIds);
                            // Multi-language loading is turned on for the app name lookup.
                            ORM orm = ORM.create();
                            ORMHint hint = orm.hint();
                            hint.setLoadMultiLang(true);
                            DynamicObjectCollection appDyObjs =
                                orm.query("bos_devportal_bizapp", "id, name", new QFilter[] {idFilter});
                            // If an id appears twice, the first name is kept, so toMap does not
                            // throw on duplicates.
                            Map<String, String> appMap = appDyObjs.stream()
                                .collect(Collectors.toMap((k) -> {
                                    return k.getString("id");
                                }, (v) -> {
                                    return v.getString("name");
                                }, (k1, k2) -> {
                                    return k1;
                                }));
                            // 应用id显示为应用名称
                            for (DynamicObject row : rows) {
                                String bizAppId = row.getString("bizappid");
                                String appName = appMap.get(bizAppId);
                                // Rows whose app id matches no app keep the raw id.
                                if (appName != null) {
                                    row.set("bizappid", appName);
                                }
                            }

                            return rows;
                        }
                    }
                });
            }
        });

        // Any non-null value of this custom parameter skips both app-based restrictions. The
        // template and extension filters below still apply.
        Object customParam = this.getView().getFormShowParameter().getCustomParam(FSP_NOAPPFILTER);
        if (customParam == null) {
            // 获取应用编码
            String appNum = this.getView().getFormShowParameter().getAppId();
            // The current-app restriction applies only when an app number is present and
            // getSysParam reports that cross-app selection is off. Otherwise the permission branch
            // runs.
            if (StringUtils.isNotEmpty(appNum) && getSysParam()) {
                // 仅能选择当前应用下的单据卡片配置
                String appId = AppMetadataCache.getAppInfo(appNum).getId();
                // Limits the list to the ids of the forms registered under the current app.
                List<String> formIds = BizAppServiceHelp.getFormsIdByAppId(appId);
                QFilter idFilter = new QFilter("id", "in", formIds);
                billList.getFilterParameter().getQFilters().add(idFilter);
            } else {
                // 非管理员仅显示有权限的应用（含扩展应用）下的单据
                long userId = RequestContext.get().getCurrUserId();
                // Admin users get no app restriction in this branch.
                boolean isAdmin = PermissionServiceHelper.isAdminUser(userId);
                if (!isAdmin) {
                    PortalUsableFuncUtil portalUsableFuncUtil = new PortalUsableFuncUtil(logger);
                    Set<String> hasPermAppIds = portalUsableFuncUtil.getUserHasPerAppIds();
                    // Adds the extension apps of every permitted app. Example: permitted {A} with
                    // extension map {A:[A1,A2]} becomes {A1,A2,A}.
                    if (CollectionUtils.isNotEmpty(hasPermAppIds)) {
                        Map<String, Set<String>> ori2ExtAppIdMap = AppHelper.getOri2ExtAppIdMap(hasPermAppIds);
                        Set<String> includExtAppIds = ori2ExtAppIdMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
                        includExtAppIds.addAll(hasPermAppIds);
                        hasPermAppIds = includExtAppIds;
                    }

                    QFilter appUserTypeFilter = new QFilter("bizappid", "in", hasPermAppIds);
                    billList.getFilterParameter().getQFilters().add(appUserTypeFilter);
                }
            }
        }
        // 只显示继承自指定模板的单据
        QFilter specFormFilter = new QFilter("inheritpath", "like", "/910EZ6ZX680%");
        billList.getFilterParameter().getQFilters().add(specFormFilter);

        // 不显示扩展单据
        QFilter notShowExtFormFilter = new QFilter("type", "!=", "2");
        // Also applied in every case.
        billList.getFilterParameter().getQFilters().add(notShowExtFormFilter);
    }

    /**
     * Returns true unless the cross_app_cardconfig_enable parameter is exactly "true". A missing
     * value or any other value also returns true, which restricts the list to the current app.
     */
    private boolean getSysParam() {
        CustomParam customParam = new CustomParam();
        Set<String> keys = new HashSet<>();
        keys.add("cross_app_cardconfig_enable");
        customParam.setSearchKeySet(keys);
        Map<String, String> parameterMap = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        String data = parameterMap.get("cross_app_cardconfig_enable");
        return !"true".equals(data);
    }

    @Override
    public void search(SearchEnterEvent event) {
        // Every search runs through the same refresh path as the first load.
        refreshBilllist(event);
    }

    /**
     * 刷新单据列表
     */
    private void refreshBilllist(SearchEnterEvent event) {
        BillList billList = this.getControl(BILLLIST);
        // Empty search text only refreshes the list.
        if (event != null && StringUtils.isNotEmpty(event.getText())) {
            String searchStr = event.getText();
            // Matches the text as a substring of either the form number or the form name.
            QFilter searchFilter = new QFilter("number", "like", "%" + searchStr + "%")
                    .or(new QFilter("name", "like", "%" + searchStr + "%"));
            // Added to the list's filter parameters, which the data provider reads through
            // getQFilters.
            billList.getFilterParameter().getQFilters().add(searchFilter);
        }
        billList.refresh();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Only the OK button is handled here; other clicks go only to the superclass.
        if (key.equals(BTN_OK)) {
            BillList billList = this.getControl(BILLLIST);
            ListSelectedRow lsr = billList.getCurrentSelectedRowInfo();
            // With no row selected, a tip is shown for 2000 ms and the form stays open.
            if (lsr == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择单据。", "CustomCardFormListPlugin_0", "bos-portal-plugin",
                        new Object[0]), 2000);
                return;
            }
            String formNum = lsr.getNumber();
            String formName = lsr.getName();
            // An empty name falls back to the number, so the parent always gets display text.
            if (StringUtils.isEmpty(formName)) {
                formName = formNum;
            }
            Map<String, String> returnMap = new HashMap<>(0);
            returnMap.put("formNum", formNum);
            returnMap.put("formName", formName);
            // The data is returned before close so the parent's close callback receives the map.
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }
    }

}
