/*
 * Builds the address of a satisfaction-evaluation page and loads it into the evaluationiframe
 * control when the form is created. It first finds the portal's main view, then works out which
 * app and form the user is looking at. Together with the user id, product instance and product
 * version, these become a key=value query string. The app's cloud number chooses between two base
 * URLs, each taken from a tenant system property or, if that is unset, from portal properties. The
 * query string is URL-encoded and appended as the customize parameter.
 */
package kd.bos.smc.evaluation.plugin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.IFrame;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.portal.service.VersionService;
import kd.bos.portal.service.bo.Version;
import kd.bos.portal.util.PortalPropertiesUtils;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.portal.PortalMainFormServiceHelper;
import kd.bos.session.SystemPropertyUtils;

import org.apache.commons.lang3.StringUtils;

public class PortalSatisfyEvaluationPlugin extends AbstractFormPlugin {

    private static final String BAMP = "bamp";

    private static Log logger = LogFactory.getLog(PortalSatisfyEvaluationPlugin.class);

    /**
     * Tab keys of the portal's fixed pages. When one of these is current, the portal form itself
     * is reported instead of an opened app page.
     */
    private static List<String> tabap = Arrays.asList("tabpageap", "appbeta", "yzjportal", "tabpagemessage");

    private static final String COSMIC_EVALUATION_URL = PortalPropertiesUtils.get("cosmic_evaluation_url");
    private static final String CCS_EVALUATION_URL = PortalPropertiesUtils.get("ccs_evaluation_url");


    /**
     * Lowercase cloud numbers that select the cosmic URL and the cosmic_bos version prefix. Any
     * other cloud, or none, selects the ccs URL and the constellation_ prefix.
     */
    private static List<String> cosmicCloud = Arrays.asList("wfs", "eip", "osc", "data", "ai", "dev", "sys", "bsc", "rpac",BAMP);


    private static String getCosmicUrl() {
        String value = SystemPropertyUtils.getProptyByTenant("cosmic.evaluation.url", RequestContext.get().getTenantId());
        // A tenant-level property wins. The static portal property is used only when the tenant
        // value is null.
        return value == null ? COSMIC_EVALUATION_URL : value;
    }

    private static String getCcsUrl() {
        String value = SystemPropertyUtils.getProptyByTenant("ccs.evaluation.url", RequestContext.get().getTenantId());
        return value == null ? CCS_EVALUATION_URL : value;
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView mainView = getView().getMainView();
        // With no main view, the view of the root page is used. Its parent is preferred, and the
        // root view itself is used when it has no parent.
        if (mainView == null) {
            String rootPageId = getView().getFormShowParameter().getRootPageId();
            IFormView rootView = SessionManager.getCurrent().getView(rootPageId);
            mainView = rootView.getParentView();
            if (mainView == null) {
                mainView = rootView;
            }
        }
        Map<String, String> paramMap = getParamMap(mainView);

        String cloudId = paramMap.get("cloudId");
        String url;
        // paramMap holds no cloudId when the app id was blank or its lookup failed. get then
        // returns null, which is not in the list, so the ccs URL is chosen.
        if (cosmicCloud.contains(cloudId)) {
            url = getCosmicUrl();
        } else {
            url = getCcsUrl();
        }

        String urlParam = getUrlParamsByMap(paramMap);
        try {
            // The whole joined string is encoded once, so its & and = characters reach the target
            // as part of the single customize value. If encoding throws, url keeps its base value
            // with no customize parameter.
            url = url + "&customize=" + URLEncoder.encode(urlParam, StandardCharsets.UTF_8.name());
        } catch (Exception ex) {
            logger.info("PortalSatisfyEvaluation url encode error", ex);
        }
        IFrame iFrame = getControl("evaluationiframe");
        iFrame.setSrc(url);
    }

    private Map<String, String> getParamMap(IFormView mainView) {
        String newPortalForm = PortalMainFormServiceHelper.getNewPortalForm();

        String oldPortalForm = PortalMainFormServiceHelper.getOldPortalForm();

        String portalForm = mainView.getFormShowParameter().getFormId();
        String formId = "";
        String appId = "";
        // There are three cases. Any portal form other than the old or new one reports itself and
        // its app. A fixed tab on the old or new portal reports the main view's entity. Otherwise
        // the page open in the current tab's _submaintab_ is reported.
        if (!(oldPortalForm.equals(portalForm) || newPortalForm.equals(portalForm))) {
            //其他门户
            formId = portalForm;
            appId = FormMetadataCache.getFormConfig(formId).getBizAppNumber();
        } else {
            //新门户、旧门户
            Tab t = mainView.getControl("tabap");
            String currentTab = t.getCurrentTab();
            if (tabap.contains(currentTab)) {
                //门户固定页签
                formId = mainView.getEntityId();
                appId = FormMetadataCache.getFormConfig(formId).getBizAppNumber();
            } else {
                IFormView view = getView().getViewNoPlugin(currentTab);
                Tab submaintab = view.getControl("_submaintab_"); // 子页签
                // Without a sub-tab control, appId and formId both stay empty.
                if (submaintab != null) {
                    String pageId = submaintab.getCurrentTab();
                    appId = view.getFormShowParameter().getAppId();
                    if ("appmiantab".equals(pageId)) {
                        //首页
                        formId = view.getEntityId();
                    } else {
                        FormShowParameter showPara = SessionManager.getCurrent().getFormShowParameter(pageId);
                        // For a list page, the bill form behind the list is reported rather than
                        // the list form.
                        if (showPara instanceof ListShowParameter) {
                            formId = ((ListShowParameter) showPara).getBillFormId();
                        } else {
                            formId = showPara.getFormId();
                        }
                    }
                }
            }
        }
        return buildParamMap(appId, formId);
    }

    private Map<String, String> buildParamMap(String appId, String formId) {
        Map<String, String> custMap = new HashMap<>(16);
        String uid = RequestContext.get().getUid();
        custMap.put("customerId", uid);
        custMap.put("prodInstance", getProdInstance());
        String cloudId = "";
        if (StringUtils.isNotBlank(appId)) {
            try {
                AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
                // If the app lookup or the cloud number fails, the exception is only logged.
                // cloudId stays empty, and the map then gets no cloudId entry.
                cloudId = appInfo.getCloudNum().toLowerCase();
                custMap.put("cloudId", cloudId);
            } catch (Exception e) {
                logger.info("getAppInfo error", e);
            }
        }
        custMap.put("appId", appId);
        custMap.put("entityId", formId);
        String version;
        if (cosmicCloud.contains(cloudId)) {
            version = getProdVersion("cosmic_bos");
        } else {
            version = getProdVersion("constellation_");
        }
        custMap.put("prodVersion", version);
        return custMap;
    }

    private String getProdVersion(String product) {
        String prodVersion = null;
        List<Version> versions = VersionService.getVersionInfos();
        // Takes the first version whose product number starts with the prefix and prepends V, so
        // 5.0 becomes V5.0. It returns null when nothing matches.
        Optional<String> productVersion = versions.stream().filter(version -> version.getProductNumber().startsWith(product)
        ).map(Version::getVersion).findFirst();
        if (productVersion.isPresent()) {
            prodVersion = "V" + productVersion.get();
        }
        return prodVersion;
    }

    private String getProdInstance() {
        Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
        if (productInfo == null) {
            return null;
        }
        return productInfo.get("prodInstCode");
    }

    /**
     * Joins the entries as key=value pairs separated by &, in the HashMap's iteration order, so
     * the order is not fixed. A null value is appended as the text null. An empty map gives an
     * empty string.
     */
    private String getUrlParamsByMap(Map<String, String> map) {
        if (map == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            sb.append(entry.getKey()).append("=").append(entry.getValue());
            sb.append("&");
        }
        String s = sb.toString();
        // Removes the single trailing separator left by the loop.
        if (s.endsWith("&")) {
            s = org.apache.commons.lang3.StringUtils.substringBeforeLast(s, "&");
        }
        return s;
    }
}
