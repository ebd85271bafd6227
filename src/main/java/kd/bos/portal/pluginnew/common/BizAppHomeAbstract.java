/*
 * Builds the page-help panel for a portal form plugin. knowledgeSearch looks up tenant-defined
 * help pages in custom_help_page_list and, in parallel on the portal thread pool, queries the
 * knowledge service. It merges both into one map holding list, errcode and description, then
 * passes that map and a knowledge-map URL to the subclass through showHotQuestion. Clicking a
 * custom entry opens its page and raises its view count. Extension plugins can add up to five menu
 * items, whose keys are kept in the page cache so that only offered keys are later forwarded on
 * click. fillBillInfoData and fillUserInfo fill a map with bill and user data and an authCode,
 * which the second method continues from where the first left it.
 */
package kd.bos.portal.pluginnew.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.ILicenseService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.service.IPageHelpCustomMenuService;
import kd.bos.portal.service.VersionService;
import kd.bos.portal.service.bo.PageHelpCustomMenu;
import kd.bos.portal.service.enums.PageHelpMenuEnum;
import kd.bos.portal.util.DateUtils;
import kd.bos.portal.util.ImageUtil;
import kd.bos.portal.util.PortalPropertiesUtils;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.portal.PortalMainFormServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.svc.thread.SvcTaskType;
import kd.bos.svc.thread.SvcThreadPools;
import kd.bos.sysint.servicehelper.KnowledgeServiceHelper;
import kd.bos.sysint.servicehelper.constant.LocationConst;
import kd.bos.sysint.servicehelper.dto.KnowledgeSearchParams;
import kd.bos.url.UrlService;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.lang3.StringUtils;

public abstract class BizAppHomeAbstract extends AbstractFormPlugin {


    /**
     * Shared by all subclasses. Every failure in this class is logged at info level and swallowed,
     * so the panel degrades instead of raising errors.
     */
    protected static Log logger = LogFactory.getLog(BizAppHomeAbstract.class);

    private static final String TYPE_NAME = "typeName";

    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

    private static final String TITLE = "title";

    private static final String HOME_PAGE = "home_page";

    /**
     * 知识地图地址
     */
    private static final String CCS_ATLAS_URL = PortalPropertiesUtils.get("club_kdcloud_url");

    /**
     * 知识地图地址（单版本）
     */
    private static final String COSMIC_ATLAS_URL = PortalPropertiesUtils.get("developer_kingdee_url");

    private static final String USERNAME = "username";

    // 图片
    private static final String PICTUREFIELD = "picturefield";

    /**
     * Page-cache key under which setShareFormCache stores the loaded bill's pk, form id and name
     * as JSON.
     */
    private static final String TO_SHARE_FORM = "toShareForm";

    private static final String SHARE_FORM_ID = "shareFormId";

    private static final String SHARE_PK_ID = "sharePkId";

    private static final String SHARE_BILL_NAME = "shareBillName";

    /**
     * Receives the merged help map, or null when both the search and the fallback parse failed,
     * together with the knowledge-map URL, which may be null.
     */
    protected abstract void showHotQuestion(Object result, String entityUrl);

    /**
     * Decides the search scope. The value home_page searches as the portal home; any other value
     * is used as the business entity, and a null value is treated as blank.
     */
    protected abstract String getBillFormId();

    /**
     * Supplies the app id used as the search module. A null view is tolerated and leads to an
     * empty module and domain.
     */
    protected abstract IFormView getCurrentView();


    /**
     * Runs two knowledge-service calls in parallel with the custom-help query. It waits at most
     * three seconds for the search, then merges its first page with the custom entries. If
     * anything in that path fails, it falls back to the custom entries alone, or else to the raw
     * search response parsed as a map. The special-knowledge call supplies the entity URL, except
     * on portal home tabs, where getEntityUrl decides from the license instead.
     */
    protected void knowledgeSearch() {
        Object result = null;
        String entityUrl = null;
        String module = null;
        String domain = null;
        String type = "";
        String billFormId = this.getBillFormId();

        String bizentity = "";
        // On the home page, the module is the literal home_page and the domain stays empty.
        // getCustomHelp then returns an empty map, so only knowledge results appear.
        if (HOME_PAGE.equals(billFormId)) {
            module = HOME_PAGE;
            domain = "";
        } else {
            IFormView view = this.getCurrentView();
            if (view != null) { //避免npe异常
                module = view.getFormShowParameter().getAppId();
                if (module != null) {
                    // The app's cloud number serves as the knowledge domain. When the view or app
                    // id is missing, both fields fall back to empty strings below.
                    domain = kd.bos.entity.AppMetadataCache.getAppInfo(module).getCloudNum();
                }
            }
            module = module == null ? "" : module;
            domain = domain == null ? "" : domain;
            bizentity = billFormId == null ? "" : billFormId;
        }

        String label = "";
        String restrictIn = "domain,module,bizentity";
        String authcode = "";
        String searchScope = "knowledge";
        int page = 1;
        int pageSize = 50;
        // Queried synchronously before the parallel calls are started, so the database lookup does
        // not overlap the remote calls.
        Map<String, Object> customHelp = this.getCustomHelp(module, bizentity);

        KnowledgeSearchParams searchParams = new KnowledgeSearchParams(type, domain, module, bizentity, label,
                restrictIn, "", authcode, page, pageSize, true, searchScope);
        searchParams.setLocation(LocationConst.PAGE_HELP.code());

        // Submitted in every case, but its result is only awaited when the current tab is not a
        // portal home tab.
        Future<String> future = SvcThreadPools.submit(() -> getKnowledgeSpecial(searchParams), SvcTaskType.PORTAL_COMMON_TASK);

        Future<String> searchFuture = SvcThreadPools.submit(() -> KnowledgeServiceHelper.knowledgeSearch(searchParams), SvcTaskType.PORTAL_COMMON_TASK);
        String knowledgeSource = null;
        try {
            // Throws TimeoutException after 3000 ms. The catch block then uses the custom entries,
            // and knowledgeSource stays null because the wait itself failed.
            knowledgeSource = searchFuture.get(3000, TimeUnit.MILLISECONDS);

            JSONObject jason = (JSONObject) JSON.parse(knowledgeSource);
            // totalPages only sizes the sources list; only the first page is ever added and
            // parsed. A missing field makes toString throw, which sends control to the fallback
            // path.
            int totalPages = Integer.parseInt(jason.get("totalPages").toString());
            String moreUrl = jason.get("moreUrl").toString();
            List<String> sources = new ArrayList<>(totalPages);
            sources.add(knowledgeSource);
            Map<String, Object> parseResult = parse(sources, customHelp);
            // An empty moreUrl means the response has no further results. Otherwise the product
            // id, domain and module are appended as query parameters, after a separator chosen by
            // RevProxyUtil from moreUrl.
            if (!"".equals(moreUrl)) {
                KnowledgeServiceHelper.KnowledgeProduct knowledgeProduct = new KnowledgeServiceHelper.KnowledgeProduct(
                        searchParams.getDomain(), searchParams.getModule()
                );
                Map<String, Object> params = new HashMap<>();
                params.put("productId", knowledgeProduct.getProductId());
                params.put("domain", knowledgeProduct.getDomain());
                params.put("module", knowledgeProduct.getModule());
                String destUrl = getUrlParamsByMap(params);
                parseResult.put("moreUrl", moreUrl + RevProxyUtil.getHttpParamCollectFlag(moreUrl) + destUrl);
            }
            result = parseResult;
        } catch (Exception e) {
            logger.info("getHelpInfo error", e);
            // The list key is present whenever getCustomHelp queried the database, even if the
            // list is empty. In that case the empty custom map wins over the raw search response.
            if (customHelp.get("list") != null) {
                result = customHelp;
            } else {
                try {
                    result = JSON.parseObject(knowledgeSource, Map.class);
                } catch (Exception ex) {
                    logger.info("getHelpInfo parseObject error", ex);
                }
            }
        }
        // Portal home tabs use the license-based knowledge-map URL. Other forms wait without a
        // timeout for the special-knowledge task.
        if (this.isHomepage()) {
            entityUrl = this.getEntityUrl();
        } else {
            try {
                entityUrl = future.get();
            } catch (Exception e) {
                logger.info("getKnowledgeSpecial error", e);
            }
        }
        this.showHotQuestion(result, entityUrl);

    }

    /**
     * Skips the database when both module and entity are blank, or on the home page. The immutable
     * empty map returned then makes the get("list") checks yield null.
     */
    private Map<String, Object> getCustomHelp(String module, String bizentity) {
        if (StringUtils.isBlank(module) && StringUtils.isBlank(bizentity) || HOME_PAGE.equals(module)) {
            return Collections.emptyMap();
        }
        QFilter qFilter = buildQFilter(module, bizentity);
        return this.queryHelpData(qFilter);
    }

    /**
     * Combines two enabled-only filters with OR. The first matches app-level pages, that is, the
     * same application with no business object; it is omitted when the module is blank. The second
     * matches pages bound to this entity, or to the app's home form when no entity is given. For
     * example, module "m1" with a blank entity matches the app-level pages of m1 plus the pages
     * bound to m1's home number.
     */
    private QFilter buildQFilter(String module, String bizentity) {
        QFilter qFilter = this.buildApplicationQFilter(module);
        QFilter qFilter1 = new QFilter("onstatus", QCP.equals, "A");
        if (StringUtils.isNotBlank(bizentity)) {
            qFilter1.and("busobject", QCP.equals, bizentity);
        } else {
            String homeNum = kd.bos.entity.AppMetadataCache.getAppInfo(module).getHomeNum();
            qFilter1.and("busobject", QCP.equals, homeNum);
        }
        return qFilter == null ? qFilter1 : qFilter.or(qFilter1);
    }

    private QFilter buildApplicationQFilter(String module) {
        if (StringUtils.isBlank(module)) {
            return null;
        }
        // A business object stored as null or as a single space both count as "not bound to an
        // entity".
        QFilter qFilter = new QFilter("onstatus", QCP.equals, "A");
        String appNum = this.getAppNumber(module);
        qFilter.and(new QFilter("application", QCP.equals, appNum).and(
                new QFilter("busobject", QCP.is_null, null).or("busobject", QCP.equals, " ")));
        return qFilter;
    }

    /**
     * Maps the app number to the id of its bos_devp_bizapplist row. Returns null when no row
     * matches.
     */
    private String getAppNumber(String module) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_devp_bizapplist", "id",
                new QFilter[]{new QFilter("number", QCP.equals, module)});
        return ObjectUtils.isEmpty(dynamicObject) ? null : dynamicObject.getString("id");
    }


    /**
     * Loads multi-language values so that parseCustomData can pick the title in the request
     * language. At most 50 rows are returned, ordered by weight and then by view count, both
     * descending.
     */
    private Map<String, Object> queryHelpData(QFilter qFilter) {
        ORM orm = ORM.create();
        orm.hint().setLoadMultiLang(true);
        DynamicObjectCollection helpPageList =
                orm.query("custom_help_page_list", "id,number,mulititle,helptype,linktype,urllink,label,weight,pageview",
                        new QFilter[]{qFilter}, "weight desc,pageview desc", 50);
        Map<String, Object> data = this.parseCustomData(helpPageList);
        return data;
    }

    /**
     * Builds the same shape as parse: list, errcode "0" when at least one entry exists and "1"
     * otherwise, and an empty description. Rows without a title in the current language are
     * skipped. An exception stops the loop, but the entries collected so far are still returned.
     */
    private Map<String, Object> parseCustomData(DynamicObjectCollection helpPageList) {
        Map<String, Object> response = new HashMap<>(16);
        List<Map<String, Object>> contentList = new ArrayList<>();
        try {
            for (DynamicObject dynamicObject : helpPageList) {
                ILocaleString mulititle = dynamicObject.getLocaleString("mulititle");
                String title = (String) mulititle.get(RequestContext.get().getLang().name());
                if (StringUtils.isBlank(title)) {
                    continue;
                }
                Map<String, Object> content = new HashMap<>(8);
                String url = this.getUrlFromData(dynamicObject);
                // helptype codes 0, 1 and 2 become Question, Article and Course, the same type
                // names the knowledge service uses. Custom and searched entries therefore share
                // one labelling in getTypeName.
                content.put("type", getHelpType(dynamicObject.getString("helptype")));
                this.getTypeName(getHelpType(dynamicObject.getString("helptype")), content);
                content.put(TITLE, title);
                content.put("url", url);
                // isCustom and number let a click be routed to doCustomHelpClick, which looks the
                // row up again by this number.
                content.put("isCustom", true);
                content.put("number", dynamicObject.getString("number"));
                if (null != dynamicObject.getString("label")) {
                    content.put("customLable", this.getCustomLable(dynamicObject.getString("label")));
                }
                contentList.add(content);
            }
        } catch (Exception e) {
            logger.info("parseCustomData", e);
        }
        response.put("list", contentList);
        if (contentList.size() > 0) {
            response.put("errcode", "0");
        } else {
            response.put("errcode", "1");
        }
        response.put("description", "");

        return response;

    }

    private String getHelpType(String helpType) {
        String value = null;
        switch (helpType) {
            case "0":
                value = "Question";
                break;
            case "1":
                value = "Article";
                break;
            case "2":
                value = "Course";
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * Maps label codes 0, 1 and 2 to MUST, NEW and HOT. Any other code yields null.
     */
    private String getCustomLable(String label) {
        String customLable = null;
        switch (label) {
            case "0":
                customLable = "MUST";
                break;
            case "1":
                customLable = "NEW";
                break;
            case "2":
                customLable = "HOT";
                break;
            default:
                break;
        }
        return customLable;
    }

    /**
     * Always points at the built-in custom_help_page form for the row id, under the current domain
     * context URL with a trailing slash ensured.
     */
    private String getUrlFromData(DynamicObject dynamicObject) {
        String contextUrl = UrlService.getDomainContextUrl();
        String url =
                RevProxyUtil.addSlash(contextUrl) + "index.html?formId=custom_help_page&key=" + dynamicObject.getLong("id");
        return url;
    }

    //处理点击，统计点击次数
    protected void doCustomHelpClick(String number) {
        if (StringUtils.isBlank(number)) {
            return;
        }
        // Reloads the row by number, so the view count is incremented on fresh data rather than on
        // the list entry. The page is opened before the count is saved.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("custom_help_page_list",
                "id,number,pageview,linktype,onstatus,urllink,urllink_l", new QFilter[]{new QFilter("number", QCP.equals, number)});
        this.openPageUrl(dynamicObject);
        this.addPageView(dynamicObject);
    }

    private void openPageUrl(DynamicObject dynamicObject) {
        String urlFromData = this.getUrlFromData(dynamicObject);
        // Only enabled rows with linktype 1 open their external link. The localized link is
        // preferred and the plain urllink is the fallback. Disabled rows and other link types open
        // the built-in help page.
        if (!"A".equals(dynamicObject.getString("onstatus"))) {
            this.getView().openUrl(urlFromData);
        } else {
            if ("1".equals(dynamicObject.getString("linktype"))) {
                ILocaleString urllinkL = dynamicObject.getLocaleString("urllink_l");
                String url;
                if (urllinkL != null && StringUtils.isNotBlank(urllinkL.getLocaleValue())) {
                    url = urllinkL.getLocaleValue();
                } else {
                    url = dynamicObject.getString("urllink");
                }
                this.getView().openUrl(url);
            } else {
                this.getView().openUrl(urlFromData);
            }
        }
    }

    /**
     * Reads, increments and writes back the count on the loaded object, then saves only that
     * object.
     */
    private void addPageView(DynamicObject dynamicObject) {
        long pageview = dynamicObject.getLong("pageview");
        dynamicObject.set("pageview", ++pageview);
        SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
    }

    /**
     * Chooses the knowledge-map URL from the license mode type. Mode 3 picks the single-version or
     * the multi-version URL by version count; for example, one version gives COSMIC_ATLAS_URL.
     * Modes 2 and 4 read kingdee_knowledge_9. Any other mode returns null.
     */
    private String getEntityUrl() {

        String entityUrl = null;
        ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
        int modelType = licenseService.getModeType();
        // 根据版本数量决定知识地图地址
        if (modelType == 3) {
            int count = VersionService.getVersionCount();
            if (count < 2) {
                entityUrl = COSMIC_ATLAS_URL;
            } else {
                entityUrl = CCS_ATLAS_URL;
            }
        } else if (modelType == 2 || modelType == 4) {
            entityUrl = PortalPropertiesUtils.get("kingdee_knowledge_9");
        }
        return entityUrl;
    }

    /**
     * True only on the new portal main form, when its tabap tab control exists and shows one of
     * the three listed home tabs.
     */
    private boolean isHomepage() {
        String formId = this.getView().getFormShowParameter().getFormId();
        String newPortalForm = PortalMainFormServiceHelper.getNewPortalForm();
        if (newPortalForm.equals(formId)) {
            Tab appTab = this.getView().getControl("tabap");
            if (appTab != null) {
                String currentTab = appTab.getCurrentTab();
                return "tabpageap".equals(currentTab) || "yzjportal".equals(currentTab) || "gpt_home_page".equals(currentTab);
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Places the custom entries first, then each search result in response order. Each entry gets
     * type, typeName, title and url. A malformed source, such as one missing entity-type, is
     * logged and only the rest of that source is dropped.
     */
    private Map<String, Object> parse(List<String> sources, Map<String, Object> customHelp) {
        Map<String, Object> response = new HashMap<>();
        List<Map<String, Object>> contentList = new ArrayList<>();
        if (customHelp != null && customHelp.get("list") != null) {
            contentList.addAll((Collection<? extends Map<String, Object>>) customHelp.get("list"));
        }
        for (String source : sources) {
            try {
                JSONObject jason = (JSONObject) JSON.parse(source);
                JSONArray contentJason = (JSONArray) jason.get("content");
                // 循环转换
                for (Object eachContent : contentJason.toArray()) {
                    JSONObject eachContentJason = (JSONObject) eachContent;
                    String title = (String) eachContentJason.get("title");
                    String url = (String) eachContentJason.get("entityUrl");
                    String entityType = eachContentJason.get("entity-type").toString();
                    Map<String, Object> content = new HashMap<>();
                    content.put("type", entityType);
                    this.getTypeName(entityType, content);
                    content.put(TITLE, title);
                    content.put("url", url);
                    contentList.add(content);
                }
            } catch (Exception e) {
                logger.info("parse", e);
            }
        }
        response.put("list", contentList);
        if (contentList.size() > 0) {
            response.put("errcode", "0");
        } else {
            response.put("errcode", "1");
        }
        response.put("description", "");

        return response;
    }

    /**
     * Adds a localized typeName for the three known types. LearningCourse is rewritten to Course,
     * so both show as courses. Unknown types keep their type but get no typeName.
     */
    private void getTypeName(String entityType, Map<String, Object> content) {
        switch (entityType) {
            case "Question":
                content.put(TYPE_NAME, ResManager.loadKDString("问答", "BizAppHomePlugin_11", BOS_PORTAL_PLUGIN));
                break;
            case "Article":
                content.put(TYPE_NAME, ResManager.loadKDString("知识", "BizAppHomePlugin_12", BOS_PORTAL_PLUGIN));
                break;
            case "Course":
            case "LearningCourse":
                content.put("type", "Course");
                content.put(TYPE_NAME, ResManager.loadKDString("课程", "BizAppHomePlugin_13", BOS_PORTAL_PLUGIN));
                break;
            default:
                break;
        }
    }

    /**
     * Joins entries as key=value pairs separated by &, in the map's iteration order, with values
     * written through string concatenation. For example, {domain=d} gives "domain=d"; the trailing
     * & is removed. A null map gives an empty string.
     */
    private String getUrlParamsByMap(Map<String, Object> map) {
        if (map == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            sb.append(entry.getKey() + "=" + entry.getValue());
            sb.append("&");
        }
        String s = sb.toString();
        if (s.endsWith("&")) {
            s = kd.bos.dataentity.utils.StringUtils.substringBeforeLast(s, "&");
        }
        return s;
    }

    /**
     * Runs on a pool thread. Returns the entityUrl of the first content item when errorCode is 0,
     * and null for other codes, empty content or any parse failure.
     */
    protected String getKnowledgeSpecial(KnowledgeSearchParams searchParams) {
        String response = KnowledgeServiceHelper.getKnowledgeSpecial(searchParams);
        String entityUrl = null;
        try {
            JSONObject jason = (JSONObject) JSON.parse(response);
            int errorCode = Integer.parseInt(jason.get("errorCode").toString());
            if (errorCode == 0) {
                JSONObject data = (JSONObject) jason.get("data");
                JSONArray content = (JSONArray) data.get("content");
                if (content.size() > 0) {
                    JSONObject result = (JSONObject) content.get(0);
                    entityUrl = result.get("entityUrl").toString();
                }
            }
        } catch (Exception e) {
            logger.info("BizAppHomePlugin--getKnowledgeSpecial error", e);
        }
        return entityUrl;
    }

    // 页面帮助自定义菜单
    protected void getPageHelpCustomMenu(String key) {
        // Each extension plugin is asked separately, so one failing plugin does not stop the
        // others.
        List<IPageHelpCustomMenuService> pageHelpCustomMenuServices =
                this.getPageHelpCustomMenuService();
        if (pageHelpCustomMenuServices == null || pageHelpCustomMenuServices.isEmpty()) {
            return;
        }
        List<PageHelpCustomMenu> pageHelpCustomMenus = new ArrayList<PageHelpCustomMenu>();
        pageHelpCustomMenuServices.forEach(service -> {
            List<PageHelpCustomMenu> datas = null;
            try {
                datas = service.getPageHelpCustomMenus();
            } catch (Exception e) {
                logger.info("getPageHelpCustomMenus error", e);
            }
            // The size test runs before appending. For example, lists of 4 and then 3 both get
            // added, giving 7, and a third plugin is skipped. subList below then trims the result
            // to the first five.
            if (datas != null && pageHelpCustomMenus.size() <= 5) {
                pageHelpCustomMenus.addAll(datas);
            }
        });
        if (pageHelpCustomMenus.isEmpty()) {
            return;
        }
        List<PageHelpCustomMenu> customMenusResult =
                new ArrayList<>(pageHelpCustomMenus.subList(0, Math.min(pageHelpCustomMenus.size(), 5)));
        List<String> customMenuKeys =
                customMenusResult.stream().map(PageHelpCustomMenu::getKey).collect(Collectors.toList());
        // The keys must be cached before any click. pageHelpCustomMenuClick ignores keys not
        // stored here, and it ignores every key if this method never ran on the page.
        this.getPageCache().put("customMenuKeys", SerializationUtils.toJsonString(customMenuKeys));
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> map = new HashMap<>();
        map.put("data", customMenusResult);
        map.put("key", key);
        Set<String> hiddenItem = new HashSet<>();
        // Hidden items are gathered from every plugin, not only from those whose menus were kept,
        // and are merged without duplicates.
        pageHelpCustomMenuServices.forEach(plugin -> {
            Set<PageHelpMenuEnum> datas = plugin.getHiddenItem();
            if (datas != null) {
                datas.forEach(data -> {
                    hiddenItem.add(data.getNumber());
                });
            }
        });
        map.put("hiddenitem", hiddenItem);
        // Sends the menus, the caller's key and the hidden item numbers to the client in one
        // pageHelpCustomMenus action.
        proxy.addAction("pageHelpCustomMenus", map);
    }

    /**
     * Returns null when the extension point cannot be loaded. Both callers treat null the same as
     * an empty list.
     */
    private List<IPageHelpCustomMenuService> getPageHelpCustomMenuService() {
        List<IPageHelpCustomMenuService> plugins = null;
        try {
            PluginProxy<IPageHelpCustomMenuService> pluginProxy =
                    PluginProxy.create(null, IPageHelpCustomMenuService.class, "BOS_SVC_PORTAL_PAGEHELP_CUSTOMMENU", null);
            plugins = pluginProxy.getPlugins();
        } catch (Exception e) {
            logger.info("getPageHelpCustomMenuService error", e);
        }
        return plugins;
    }

    protected void pageHelpCustomMenuClick(String key) {
        String customMenuKeyStr = this.getPageCache().get("customMenuKeys");
        if (customMenuKeyStr == null) {
            return;
        }
        List<String> customMenuKeys = SerializationUtils.fromJsonString(customMenuKeyStr, List.class);
        // Rejects keys that were not offered by the last getPageHelpCustomMenu call on this page.
        if (!customMenuKeys.contains(key)) {
            return;
        }
        List<IPageHelpCustomMenuService> pageHelpCustomMenuServices =
                this.getPageHelpCustomMenuService();
        if (pageHelpCustomMenuServices == null || pageHelpCustomMenuServices.isEmpty()) {
            return;
        }
        // The click is passed to every plugin, not only to the one that supplied the key. Each
        // plugin has to ignore keys it does not own.
        pageHelpCustomMenuServices.forEach(service -> {
            try {
                service.click(key, this.getView());
            } catch (Exception e) {
                logger.info("click error", e);
            }
        });
    }

    /**
     * 填充单据相关的信息
     */
    protected Map<String, Object> fillBillInfoData(Object pkId, String billFormId, Map<String, Object> parseResult,
                                                   String bizDataId, String appId, StringBuilder authCode) {
        // 业务实体名称，单据名称
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(billFormId);
        // billName starts as the form's display name. Later it may get "-billno" appended, and it
        // is cached for sharing.
        if (mainEntityType != null && mainEntityType.getDisplayName() != null
                && kd.bos.util.StringUtils.isNotEmpty(mainEntityType.getDisplayName().getLocaleValue())) {
            parseResult.put("billName", mainEntityType.getDisplayName().getLocaleValue());
        }
        // 单据pkId
        String pkIdStr = null;
        if (null != pkId) {
            pkIdStr = pkId.toString();
        }
        // A null, empty or "0" pkId keeps the incoming bizDataId and adds nothing to authCode. The
        // common fields below are set in every case.
        if (kd.bos.util.StringUtils.isNotEmpty(pkIdStr) && !"0".equals(pkIdStr)) {
            // 此处赋值ID
            bizDataId = pkIdStr;
            // 单据id放进去
            authCode.append(bizDataId);

            // 查询单据，获取相关信息
            DynamicObject obj = null;
            try {
                obj = BusinessDataServiceHelper.loadSingle(bizDataId, billFormId);
            } catch (KDException e) {
                logger.info(String.format("BizAppHomePlugin--showTeamWork loaddata error, pkid:%s, formId:%s", bizDataId, billFormId));
                // 表示数据不存在
                bizDataId = null;
            }
            if (null != obj) {
                String billno = null;
                // Each field is read only if the entity type declares it, so bills without
                // createtime, billno or creator still work.
                DynamicPropertyCollection property = obj.getDataEntityType().getProperties();
                // 获取单据创建时间部分
                if (property.containsKey("createtime")) {
                    Date createTime = obj.getDate("createtime");
                    if (null != createTime) {
                        authCode.append(createTime.getTime());
                        parseResult.put("createDate", DateUtils.formatDate(createTime, "yyyyMMdd"));
                        parseResult.put("createTime", DateUtils.formatDate(createTime, "HHmmss"));
                    }
                }

                // 单据编号
                if (property.containsKey("billno")) {
                    billno = obj.getString("billno");
                }

                // 创建者信息
                if (property.containsKey("creator")) {
                    DynamicObject creator = obj.getDynamicObject("creator");
                    if (null != creator) {
                        authCode.append(creator.get("masterid"));
                        parseResult.put("creatorId", creator.get("masterid"));
                        OrmLocaleValue nameLocalVal = (OrmLocaleValue) creator.get("name");
                        // The creator name is always taken from the zh_CN value, whatever the
                        // request language.
                        String name = nameLocalVal.get("zh_CN");
                        parseResult.put(USERNAME, name);
                        parseResult.put("creatorName", name);
                    }
                }

                // 此处组装单据编号
                if (kd.bos.util.StringUtils.isNotEmpty(billno)) {
                    parseResult.put("billName", parseResult.get("billName") + "-" + billno);
                }

                // 缓存当前单据信息
                setShareFormCache(billFormId, parseResult, bizDataId);
            }

            if (bizDataId != null) {
                String domainUrl = UrlService.getDomainContextUrl();
                // A trailing slash is trimmed so that the joined link has a single slash; for
                // example, "ctx/" becomes "ctx/index.html?...".
                if (kd.bos.util.StringUtils.isNotEmpty(domainUrl) && domainUrl.endsWith("/")) {
                    domainUrl = domainUrl.substring(0, domainUrl.length() - 1);
                }
                parseResult.put("billLink", domainUrl + "/index.html?pkId=" + bizDataId + "&formId=" + billFormId + "&appId="
                        + appId + "&accountId=" + RequestContext.get().getAccountId());
            }
        }
        parseResult.put("bizDataId", bizDataId);
        parseResult.put("billModelType", billFormId);
        // 数据中心，租户标识
        parseResult.put("dataCenterId", RequestContext.get().getAccountId());
        // appId;
        parseResult.put("appId", appId);
        // The StringBuilder itself is stored, not its text. fillUserInfo later appends it through
        // get("authCode").
        parseResult.put("authCode", authCode);
        return parseResult;
    }

    /**
     * 填充用户信息
     */
    protected Map<String, Object> fillUserInfo(String billFormId, Map<String, Object> parseResult, String bizDataId) {
        // Starts from any authCode already in the map, so calling fillUserInfo after
        // fillBillInfoData extends the bill-based code instead of replacing it.
        StringBuilder authCode = new StringBuilder();
        // 沿用已有的签名
        if (!ObjectUtils.isEmpty(parseResult) && null != parseResult.get("authCode")) {
            authCode.append(parseResult.get("authCode"));
        }

        // 当前人信息
        List<Long> userIds = new ArrayList<>();
        userIds.add(RequestContext.get().getCurrUserId());
        List<Map<String, Object>> userInfoList =
                UserServiceHelper.get(userIds, new String[]{"id", "eid", USERNAME, PICTUREFIELD, "name"}, null);

        // Without a bill id, the form id is used, or the current user id when the form id is null,
        // followed by the account id. For example, form "f1" with account "a" appends "f1a".
        if (kd.bos.util.StringUtils.isEmpty(bizDataId) || "0".equals(bizDataId)) {
            if (billFormId == null) {
                bizDataId = userIds.get(0).toString();
            } else {
                bizDataId = billFormId;
            }

            // 拼接业务标识与租户标识
            StringBuilder temp = new StringBuilder(bizDataId).append(RequestContext.get().getAccountId());
            authCode.append(temp);
        }
        // 用户信息封装
        if (null != userInfoList && userInfoList.size() > 0) {
            parseResult.put("userId", userInfoList.get(0).get("id"));
            parseResult.put("eid", userInfoList.get(0).get("eid"));
            OrmLocaleValue nameLocalVal = (OrmLocaleValue) userInfoList.get(0).get("name");
            // As with the creator, the display name is always the zh_CN value.
            String name = nameLocalVal.get("zh_CN");
            parseResult.put(USERNAME, name);
            // 用户头像
            String imageUrl = ImageUtil.getCurrentUserAvatarPath(true);
            parseResult.put(PICTUREFIELD, imageUrl);
        }

        // 填写用户openid
        parseResult.put("oid", RequestContext.get().getUserOpenId());

        // 填充签名
        parseResult.put("authCode", authCode);
        return parseResult;

    }

    /**
     * 保存当前单据信息
     */
    private void setShareFormCache(String billFormId, Map<String, Object> parseResult, String bizDataId) {
        Map<String, Object> data = new HashMap<>(16);
        data.put(SHARE_PK_ID, bizDataId);
        data.put(SHARE_FORM_ID, billFormId);
        data.put(SHARE_BILL_NAME, parseResult.get("billName"));
        this.getPageCache().put(TO_SHARE_FORM, kd.bos.dataentity.serialization.SerializationUtils.toJsonString(data));
    }

}
