/*
 * Maps groups of app numbers to branded login-page logos and a localized login source label. Each
 * constant holds a hyphen-separated app list; the static lookups split it, match an app number
 * exactly, and return that constant's app list, image URL or label. The image getters prefer a
 * tenant-configured logo, then the new-portal default logo, and otherwise the constant's own path.
 * The tenant property cosmic_brandupgrade_restore turns the app number lookups off.
 */
package kd.bos.portal.model;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import kd.bos.base.parameter.ParameterService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.lang.Lang;
import kd.bos.portal.util.LogoUtils;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

public enum BrandUpEnum {
	EIP("iscb-iscx-dbc-iscr", "/images/pc/other/logo_qklpt_378_72.png", "/images/pc/other/logo_jcpt_en_442_72.png", "", new MultiLangEnumBridge("示例AI集成平台","BrandUpEnum_0",Constants.BOS_PORTAL_PLUGIN)),
	WFS("wf-bpm-bec", "/images/pc/other/logo_lcpt_378_72.png", "/images/pc/other/logo_lcpt_en_408_72.png","", new MultiLangEnumBridge("示例AI流程平台","BrandUpEnum_1",Constants.BOS_PORTAL_PLUGIN)),
	BSC("bcc-bea", "/images/pc/other/logo_qklpt_350_72.png", "/images/pc/other/logo_qklpt_en_454_72.png","", new MultiLangEnumBridge("示例AI区块链平台","BrandUpEnum_2",Constants.BOS_PORTAL_PLUGIN)),
	;
	private String apps;
	private String imgUrl;
	private String enImgurl;
	private String twImgurl;
	private MultiLangEnumBridge bridge;

	public String getTwImgurl() {
		return twImgurl;
	}

	public String getEnImgurl() {
		String logoUrl = getDefaultLogo(Lang.en_US);
		return logoUrl == null ? enImgurl : logoUrl;
	}

	public MultiLangEnumBridge getBridge() {
		return this.bridge;
	}
	
	/**
	 * 对应appid,格式列：iscb-iscx-dbc-iscr
	 */
	public String getApps() {
		return apps;
	}
	
	/**
	 * 对应登录页图片地址
	 */
	public String getImgUrl() {
		String logoUrl = getDefaultLogo(Lang.zh_CN);
		return logoUrl == null ? this.imgUrl : logoUrl;
	}

	/**
	 * Returns null only when neither source applies, which makes the callers fall back to the
	 * constant's built-in path; a tenant logo is expanded to a full URL, while the portal default
	 * is returned as it comes.
	 */
	private String getDefaultLogo(Lang lang) {
		if (isUseTenantLoginConfig()) {
			String logoUrl = LogoUtils.getLoginConfigLogo();
			if (StringUtils.isNotEmpty(logoUrl)) {
				return UrlService.getImageFullUrl(logoUrl);
			}
		}
		boolean enableNewPortal = ParameterService.isSupportNewPortal();
		if (enableNewPortal) {
			return LogoUtils.getDefaultLogo();
		}
		return null;
	}

	private BrandUpEnum(String apps,String imgUrl,String enImgurl,String twImgurl, MultiLangEnumBridge bridge) {
		this.apps = apps;
		this.imgUrl = imgUrl;
		this.enImgurl = enImgurl;
		this.twImgurl = twImgurl;
		this.bridge = bridge;
	}

	public static List<String> getAppNumbers(String appNumber){
		if(getIsDisableBrandUp()) {
			return null;
		}
		if(StringUtils.isEmpty(appNumber)) {
			return null;
		}
		List<String> appNumberS=null;
		// The loop does not stop at a match, so the last matching constant wins; for "dbc" the
		// result is a new mutable list [iscb, iscx, dbc, iscr].
		for(BrandUpEnum brandUpEnum : values()) {
			if(isExist(brandUpEnum,appNumber)) {
				appNumberS = new LinkedList<>(Arrays.asList((brandUpEnum.getApps()).split("-")));
			}
		}
		return appNumberS;
	}
	/**
	 * 获取所有的appnumber
	 * */
	public static List<String> getAllAppNumbers(){
		return  getAllAppNumbers(true);
	}

	/**
	 * Passing false ignores the restore property; the result joins every constant's apps in
	 * declaration order, 4 + 3 + 2 = 9 entries.
	 */
	public static List<String> getAllAppNumbers(boolean controlByMcParams) {
		if (controlByMcParams && getIsDisableBrandUp()) {
			return null;
		}
		List<String>  appNumberS = new LinkedList<>();
		for(BrandUpEnum brandUpEnum : values()) {
			appNumberS.addAll(new LinkedList<>(Arrays.asList((brandUpEnum.getApps()).split("-"))));
		}
		return appNumberS;
	}
	
	private static boolean getIsDisableBrandUp() {
		String isDisableBrandUp=SystemPropertyUtils.getProptyByTenant("cosmic_brandupgrade_restore", RequestContext.get().getTenantId());
		// Only a value that parses as true (case-insensitive "true") disables the lookups; a
		// missing or any other value keeps them on.
		if(isDisableBrandUp==null || !Boolean.parseBoolean(isDisableBrandUp)) {
			return false;
		}else {
			return true;
		}
	}
	/**
	 * 
	 * @param appNumber = 轻应用编码
	 * 
	 */
	public static String getImgUrl(String appNumber) {
		if(StringUtils.isEmpty(appNumber)) {
			return null;
		}
		String imgUrl=null;
		for(BrandUpEnum brandUpEnum : values()) {
			if(isExist(brandUpEnum,appNumber)) {
				String lang=Lang.get().toString();
				if(StringUtils.isEmpty(lang)) {
					return brandUpEnum.getImgUrl();
				}
				// zh_CN and zh_TW both get the Chinese image, and every other language, en_US
				// included, gets the English one.
				switch(lang) {
				case "zh_CN":
					imgUrl = brandUpEnum.getImgUrl();
					break;
				case "zh_TW":
					imgUrl= brandUpEnum.getImgUrl();
				    break;
				case "en_US":
					imgUrl= brandUpEnum.getEnImgurl();
					break;
				default:
					imgUrl= brandUpEnum.getEnImgurl();
					break;
				}
			}
		}
		return imgUrl;
	}
	/**
	 * 
	 * @param appNumber = 轻应用编码
	 * 
	 */
	public static String getLoginSourceTypeValue(String appNumber) {
		// The first matching constant is returned; a null or unknown app number matches none and
		// yields null.
		for(BrandUpEnum brandUpEnum : values()) {
			if(isExist(brandUpEnum,appNumber)) {
				return brandUpEnum.getLoginSourceTypeValue();
			}
		}
		return null;
	}
	public static boolean isExist(BrandUpEnum brandUpEnum,String appNumber) {
		// A segment must equal the app number exactly and case-sensitively, so "isc" matches
		// nothing in "iscb-iscx-dbc-iscr".
		for(String app : brandUpEnum.getApps().split("-")) {
			if(app.equals(appNumber)) {
				return true;
			}
		}
		return false;
	}

	public String getLoginSourceTypeValue() {
		return bridge.loadKDString();
	}

	private static class Constants {
		public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
	}
	private static boolean isUseTenantLoginConfig() {
		// Without a request context, a null tenant ID is passed to the property lookup.
		String tenantId = RequestContext.get() == null ? null : RequestContext.get().getTenantId();
		String value = SystemPropertyUtils.getProptyByTenant("tenant.login.config.share_to_cosmic", tenantId);
		return Boolean.parseBoolean(value);
	}
}
