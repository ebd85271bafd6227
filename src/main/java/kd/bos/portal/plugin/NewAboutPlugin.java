/*
 * Fills the about dialog with platform version, upgrade time and license information. preOpenForm
 * picks the dialog height from the license mode, OEM or education status, the number of installed
 * versions and whether AIHR_PRODID is licensed. afterCreateNewData repeats the same mode test:
 * modes 2 and 4 go to initGalaxyData, other modes go to initData, and the panels of the other path
 * are hidden. Both paths write version numbers, upgrade times and expiry dates into model fields
 * using removeLastVersion, isValidDate and the license helpers. afterBindData then chooses the
 * logo image by language.
 */
package kd.bos.portal.plugin;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dbversion.IndustryVersionInfo;
import kd.bos.dbversion.VersionCaptionInfo;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.license.api.ILicenseService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.ModeTypeUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.service.VersionService;
import kd.bos.portal.service.bo.Version;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.dbversion.IndustryVersionServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 关于页面：显示版本与授权信息
 */
public class NewAboutPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(NewAboutPlugin.class);
    private static final String COSMIC_BOS = "cosmic_bos";
    private static final String CCS_PREFIX = "constellation_";
    private static final String COSMIC_PANEL = "cosmic_panel";
    private static final String SPLIT_PANEL = "split_panel";
    private static final String CONSTELLATION_PANEL = "constellation_panel";
    /**
     * Product ids compared with the "prodid" entry of each license map returned by
     * LicenseServiceHelper.
     */
    private static final String C0SMIC_PRODID = "1I6COPY94UBO";
    private static final String CCS_PRODID = "1I6CUBKTC4GY";
    private static final String AIHR_PRODID = "5DCJGJMUUZIY";


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter parameter = e.getFormShowParameter();
        ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
        // Modes 2 and 4 are the same modes that afterCreateNewData sends to initGalaxyData, so the
        // heights chosen here must stay in step with that branch.
        int modelType = licenseService.getModeType();
        if(modelType == 2 || modelType == 4) {
            setStyleCss(parameter, "456px");
            return;
        }
        int count = VersionService.getVersionCount();
        boolean oemEnv = DevVerifyServiceHelper.isOEMEnv();
        // OEM or education environments, or fewer than two installed versions, get the short
        // layout. The return skips the AIHR check.
        if (oemEnv || ModeTypeUtils.isEducation() || count < 2) {
            setStyleCss(parameter, "346px");
            return;
        }
        List<Map<String, String>> prodMaps = LicenseServiceHelper.getProductInfos();
        Optional<Map<String, String>> cosmicOptional = prodMaps.stream().filter(map -> AIHR_PRODID.equals(map.get("prodid")))
                .findFirst();
        // The dialog only grows when an AIHR_PRODID license exists; otherwise the form keeps its
        // default height.
        if(cosmicOptional.isPresent()) {
            setStyleCss(parameter, "680px");
        }
    }

    private void setStyleCss(FormShowParameter parameter, String height) {
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight(height);
        // The height goes into the inline style of the open style, which only takes effect if it
        // is set before the form opens.
        parameter.getOpenStyle().setInlineStyleCss(styleCss);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
        int modelType = licenseService.getModeType();
        // Same mode test as preOpenForm. This branch hides the constellation, split and
        // cs_lic_v_panel panels and fills the galaxy fields instead.
        if(modelType == 2 || modelType == 4) {
            // 显示银河
            // 隐藏星座面板
            getView().setVisible(Boolean.FALSE, new String[]{CONSTELLATION_PANEL, SPLIT_PANEL, "cs_lic_v_panel"});
            initGalaxyData();
        } else {
            // 隐藏银河
            boolean oemEnv = DevVerifyServiceHelper.isOEMEnv();
            if(oemEnv || ModeTypeUtils.isEducation()) {
                // OEM版或教育版不显示星座
                getView().setVisible(Boolean.FALSE, new String[]{CONSTELLATION_PANEL, SPLIT_PANEL});
            }
            // The galaxy panels are hidden on this path whether or not the environment is OEM or
            // education.
            getView().setVisible(Boolean.FALSE, new String[]{"galaxy_panel", "galaxy_split_panel"});
            initData();
        }
        // 重新设置版权时间
        getModel().setValue("copyright", String.format(ResManager.loadKDString("示例企业 版权所有©1993-%s",
                "AboutPlugin_0", "bos-portal-plugin"), Calendar.getInstance().get(Calendar.YEAR)));
    }


    private void initGalaxyData() {

        IDataModel model = this.getModel();
        // 新版本信息
        IndustryVersionInfo csVersion = IndustryVersionServiceHelper.getVersion(COSMIC_BOS, "kingdee");
        if(csVersion != null) {
            model.setValue("cs_version_num", "V" + removeLastVersion(csVersion.getVersion()));
            model.setValue("cs_version_date", csVersion.getUpgradeTime());
        }

        List<IndustryVersionInfo> galaxyVersions = IndustryVersionServiceHelper.getCaption("kingdee", "starry");
        if(!CollectionUtils.isEmpty(galaxyVersions) && galaxyVersions.stream().anyMatch(v -> StringUtils.isNotEmpty(v.getVersion()))) {
            // 取所有的获取最大版本的信息
            galaxyVersions = galaxyVersions.stream().filter(v -> StringUtils.isNotEmpty(v.getVersion())).collect(Collectors.toList());
            // Entries with an empty version were filtered out first, so the comparator only sees
            // non-empty strings. The highest version by versionComparator is kept.
            IndustryVersionInfo galaxyVersion = galaxyVersions.stream().max(versionComparator()).get();

            List<VersionCaptionInfo> verCaption = galaxyVersion.getVerCaption();
            if(!CollectionUtils.isEmpty(verCaption)) {
                // 取第一个
                String version = getStarryVersion(galaxyVersion.getVersion(), verCaption.get(0).getCaption());
                model.setValue("galaxy_version_num", version);
            }
            // The upgrade time is set even when the chosen entry has no caption.
            model.setValue("galaxy_version_date", galaxyVersion.getUpgradeTime());
        }
        // 授权信息
        Map<String, String> prodMap = LicenseServiceHelper.getProductInfo();
        // A null product map leaves both expiry fields empty.
        if (prodMap != null) {
            logger.debug("license info:" + JSONObject.toJSONString(prodMap));
            // 到期时间
            String data = prodMap.get("expdate");
            // One expiry date fills both the cs and galaxy fields. A value that does not parse as
            // yyyy-MM-dd is skipped.
            if(isValidDate(data)) {
                model.setValue("cs_expdate", data);
                model.setValue("galaxy_expdate", data);
            }
        }

    }

    private static Comparator<IndustryVersionInfo> versionComparator(){
        return (o1,o2) -> {
            String ver1 = o1.getVersion();
            String ver2 = o2.getVersion();
            if(ver1.equals(ver2)) {
                return 0;
            } else {
                String[] verArr1 = ver1.split("\\.");
                String[] verArr2 = ver2.split("\\.");
                // maxflag 1 means ver1 has more segments, and 2 means ver2 has at least as many;
                // minLen is the shorter length. Equal lengths take branch 2, where the tail loop
                // runs zero times.
                int maxflag = 1;
                int minLen = 0;
                if(verArr1.length > verArr2.length) {
                    minLen = verArr2.length;
                } else {
                    minLen = verArr1.length;
                    maxflag = 2;
                }
                try {
                    for(int i=0;i<minLen;i++) {
                        if(Integer.parseInt(verArr1[i]) - Integer.parseInt(verArr2[i])>0) {
                            return 1;
                        } else if(Integer.parseInt(verArr1[i]) - Integer.parseInt(verArr2[i])<0) {
                            return -1;
                        }
                    }
                    if(maxflag==1) {
                        for(int j=minLen;j<verArr1.length;j++) {
                            if(Integer.parseInt(verArr1[j])>0) {
                                return 1;
                            }
                        }
                    } else {
                        for(int k=minLen;k<verArr2.length;k++) {
                            if(Integer.parseInt(verArr2[k])>0) {
                                return -1;
                            }
                        }
                    }
                }catch (Exception e){
                    logger.info("versionComparator error",e);
                    return 0;
                }
            }
            return 0;
        };
    }


    @Override
    public void afterBindData(EventObject evt) {
        Lang lang = RequestContext.get().getLang();
        Image logo = (Image)this.getControl("logo");
        // Languages other than simplified and traditional Chinese get the wider logo image.
        if(!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)) {
            logo.setUrl("/images/pc/other/gycp_logo_112_40.png");
        } else {
            logo.setUrl("/images/pc/other/gycp_logo_85_40.png");
        }
    }


    private void initData() {

        IDataModel model = this.getModel();
        // 版本信息
        List<Version> versions = VersionService.getVersionInfos();
        // The products list records which families were found: cosmic_bos fills the cs fields, and
        // any product starting with constellation_ fills both the ccs and aihr fields. If several
        // constellation_ entries exist, the last one processed wins.
        List<String> products = new ArrayList<>(versions.size());
        for (Version version : versions) {
            if(COSMIC_BOS.equals(version.getProductNumber())) {
                model.setValue("cs_version_num", "V" + removeLastVersion(version.getVersion()));
                model.setValue("cs_version_date", version.getUpgradeTime());
                products.add(COSMIC_BOS);
            } else if (version.getProductNumber().startsWith(CCS_PREFIX)) {
                String v = "V" + removeLastVersion(version.getVersion());
                model.setValue("ccs_version_num", v);
                model.setValue("ccs_version_date", version.getUpgradeTime());
                // 同时设置aihr的版本信息
                model.setValue("aihr_version_num", v);
                model.setValue("aihr_version_date", version.getUpgradeTime());
                products.add(CCS_PREFIX);
            }
        }
        // The cosmic panel is hidden when only the constellation family is installed, and the
        // constellation panel is hidden when that family is absent. Both hide SPLIT_PANEL too.
        if(!products.contains(COSMIC_BOS) && products.contains(CCS_PREFIX)) {
            getView().setVisible(Boolean.FALSE, new String[]{COSMIC_PANEL, SPLIT_PANEL});
        }
        if(!products.contains(CCS_PREFIX)) {
            getView().setVisible(Boolean.FALSE, new String[]{CONSTELLATION_PANEL, SPLIT_PANEL});
        }
        boolean oemEnv = DevVerifyServiceHelper.isOEMEnv();
        String cosmicProdid = C0SMIC_PRODID;
        // In OEM environments the platform license is looked up under a different prodid and the
        // version label text is replaced.
        if(oemEnv) {
            cosmicProdid = "20240529000191801";
            Label label = (Label) getControl("cs_version_labelap");
            label.setText(ResManager.loadKDString("OEM版本号", "NewAboutPlugin_0", "bos-portal-plugin"));
        }
        // 授权信息
        List<Map<String, String>> prodMaps = LicenseServiceHelper.getProductInfos();
        logger.debug("license info:" + JSONObject.toJSONString(prodMaps));

        // Each product writes its license version and expiry into its own trio of fields. AIHR
        // fields are only written, and aihr_panel only shown, when an AIHR_PRODID license exists.
        this.setLicenseVersionAndExpdate(prodMaps, cosmicProdid, "cs_lic_version_num", "cs_expdate", "cs_unlimited");
        this.setLicenseVersionAndExpdate(prodMaps, CCS_PRODID, "ccs_lic_version_num", "ccs_expdate", "ccs_unlimited");
        Optional<Map<String, String>> cosmicOptional = prodMaps.stream().filter(map -> AIHR_PRODID.equals(map.get("prodid")))
                .findFirst();
        if(cosmicOptional.isPresent()) {
            getView().setVisible(Boolean.TRUE, new String[]{"aihr_panel"});
            this.setLicenseVersionAndExpdate(prodMaps, AIHR_PRODID, "aihr_lic_version_num", "aihr_expdate", "aihr_unlimited");
        }


    }
    /**
     * Uses the first license map whose prodid matches. If none matches, it falls back to the
     * CCS_PRODID map, so a product without its own license shows the CCS license. If neither
     * exists the fields stay untouched, and a null or empty list returns at once.
     */
    private void setLicenseVersionAndExpdate(List<Map<String, String>> prodMaps,
                                             String prodId, String versionKey, String dateKey, String unlimitedKey) {
        if(CollectionUtils.isEmpty(prodMaps)) {
            return;
        }
        IDataModel model = this.getModel();
        Optional<Map<String, String>> cosmicOptional = prodMaps.stream().filter(map -> prodId.equals(map.get("prodid"))).findFirst();
        // 未找到时取星座的授权
        if(!cosmicOptional.isPresent()) {
            cosmicOptional = prodMaps.stream().filter(map -> CCS_PRODID.equals(map.get("prodid"))).findFirst();
        }
        if(cosmicOptional.isPresent()) {
            Map<String, String> prodMap = cosmicOptional.get();
            // 版本号
            String licVersion = prodMap.get("productversion");
            model.setValue(versionKey, "V" + licVersion);
            // 到期时间
            String expdate = prodMap.get("expdateDes");
            // A yyyy-MM-dd expiry goes into dateKey. Anything else, including null, is written
            // as-is into unlimitedKey.
            if(isValidDate(expdate)) {
                model.setValue(dateKey, expdate);
            } else {
                model.setValue(unlimitedKey, expdate); // 永久授权
            }
        }
    }
    /**
     * Drops the last segment only when there are exactly four. Other versions, including null or
     * empty ones, are returned unchanged, e.g. "5.0.1" stays "5.0.1".
     */
    private String removeLastVersion(String version) {
        if (StringUtils.isNotEmpty(version)) {
            String[] split = version.split("\\.");
            if (split.length == 4) {
                version = String.join(".", Arrays.copyOf(split, split.length - 1));
            }
        }
        return version;
    }

    /**
     * 判断日期是否是yyyy-MM-dd格式
     */
    private boolean isValidDate(String value) {
        if(value == null) {
            return false;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // A parse failure is logged at info level and yields false, so callers treat the value
            // as not a date.
            sdf.parse(value);
            return true;
        } catch (Exception e) {
            logger.info("dataformate error, value:" + value, e);
            return false;
        }
    }

    // 星河版本，拼接星座版本中的第三位
    private String getStarryVersion(String ccsVersion, String starryVersion) {
        // With fewer than three segments the caption is returned unchanged, e.g. ccsVersion "1.0"
        // yields starryVersion alone.
        String[] split = ccsVersion.split("\\.");
        if(split.length >= 3) {
            // 取第三位
            return starryVersion + "." + split[2];
        }
        return starryVersion;
    }
}
