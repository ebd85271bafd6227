/*
 * Gathers what is needed to open an app or one of its menus from a portal view: the app metadata,
 * a display name, the main portal view, the optional menu entry, the parameter map passed on, and
 * whether the target is the app home page. All of this is done in the constructor, and the order
 * matters. appName and mainView must be set before initParameter reads them. initMenuType reads
 * back the "formnumber" entry that initParameter writes. After construction the object only
 * exposes results through its getters.
 */
package kd.bos.portal.service.bo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.service.factory.MenuModeFactory;
import kd.bos.portal.util.PortalUsableFuncUtil;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;
import kd.bos.servicehelper.portal.PortalMainFormServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 打开页面上下文
 */
public class OpenPageContext {

	private static final Log log = LogFactory.getLog(OpenPageContext.class);

	private String appNumber;
	private String menuId;
	private Map<String, Object> parameter;
	private IFormView mainView;
	private IFormView currentView;
	private String appName;
	private AppInfo appInfo;
	private AppMenuInfo appMenuInfo;

	private boolean isAppHome = false;
	private String formNumber;

	public OpenPageContext(String appNumber, String menuId, Map<String, Object> parameter, IFormView currentView,
			String customAppName) {
		// The app is looked up by the number passed in, but appNumber is then replaced by the
		// app's id, so getAppNumber returns the id rather than the caller's value.
		this.appInfo = AppMetadataCache.getAppInfo(appNumber);
		this.appNumber = appInfo.getAppId();
		this.menuId = menuId;
		this.currentView = currentView;
		// 未传入自定义应用名称时取应用自定义名称
		if (StringUtils.isBlank(customAppName)) {
			// The self name is looked up with the caller's appNumber argument, not with the
			// resolved id.
			customAppName = getAppSelfName(currentView, appNumber);
		}
		this.appName = customAppName;
		// Falls back to the app's localized metadata name when neither a custom name nor a self
		// name is available.
		if (StringUtils.isBlank(appName)) {
			this.appName = appInfo.getName().getLocaleValue();
		}
		// Throws KDException when no main view can be found, so construction fails before any
		// parameters are built.
		this.mainView = getMainPageView(currentView);
		if (menuId != null) {
			// appMenuInfo stays null when menuId is null, and later steps then treat the request
			// as opening the app itself.
			appMenuInfo = AppMetadataCache.getAppMenuInfo(appNumber, menuId);
		}
		initParameter(parameter);
		initMenuType();
	}

	private static String getAppSelfName(IFormView myappView, String appNum) {
		PortalUsableFuncUtil portalUtil = new PortalUsableFuncUtil(myappView);
		return portalUtil.getAppSelfName(appNum);
	}



	private void initParameter(Map<String, Object> map) {
		String appName = this.appName;
		String appMainNumber = appInfo.getHomeNum();
		if (StringUtils.isBlank(appName)) {
			appName = appInfo.getNumber();
		}
		String cloudNum = appInfo.getCloudNum();
		String mainFormId = mainView.getFormShowParameter().getFormId();
		String newPortalForm = PortalMainFormServiceHelper.getNewPortalForm();
		// The workbench suffix is appended only when all of these hold: the main form is the new
		// portal form, the cloud number is not "DATA" (case-insensitive), the name does not
		// already end with the localized suffix (so it is never added twice), and tile mode is
		// enabled.
		boolean result =  newPortalForm.equals(mainFormId) && !"DATA".equalsIgnoreCase(cloudNum)
				&& !appName.endsWith(ResManager.loadKDString("工作台", "OpenPageContext_1", "bos-portal-plugin"));
		if (result && MenuModeFactory.tileMenuModeEnable()) {
			appName = String.format(ResManager.loadKDString("%1$s工作台", "OpenPageContext_0", "bos-portal-plugin"), appName);
		}
		// A null map is replaced with a fresh one, so a caller that passed null sees the built map
		// only through getParameter.
		if (map == null) {
			map = new HashMap<>(0);
		}
		// view and appmainnumber keep any value the caller supplied, while appname and appImageUrl
		// are always overwritten.
		map.putIfAbsent("view", this.currentView);
		map.putIfAbsent("appmainnumber", appMainNumber);
		map.put("appname", appName);
		// 应用图标
		map.put("appImageUrl", appInfo.getImage());
		if (appMenuInfo != null) {
			// formnumber is always overwritten from the menu when a menu is known; initMenuType
			// reads it back.
			map.put("formnumber", appMenuInfo.getFormId());

			// 未设置权限项标识时，此时补充
			Object permItem = map.get("permItem");
			if (permItem == null) {
				map.put("permItem", appMenuInfo.getPermission());
			}

			addParameterBillTypeId(map);
		}
		this.parameter = map;
	}

	private void initMenuType() {
		// formNumber is null here when no menu was resolved and the caller supplied none.
		this.formNumber =(String) this.parameter.get("formnumber");
		// Menu type defaults to "page", which also covers a blank menuId or a menu that could not
		// be found.
		String menuType = "page";
		if (StringUtils.isNotBlank(menuId)) {
			if (appMenuInfo != null) {
				menuType = appMenuInfo.getMenuType();
			}
		}
		String appMainNumber = appInfo.getHomeNum();
		// Only page menus can be the app home. A missing form number is replaced by the app's home
		// number, for example no menu gives null, which becomes the home number with isAppHome
		// true. A form number equal to the home number also counts as the home.
		if ("page".equals(menuType)) {
			if (StringUtils.isBlank(formNumber)) {
				formNumber = appMainNumber;
				this.isAppHome = true;
			} else if (formNumber.equals(appMainNumber)) {
				this.isAppHome = true;
			}
		}
	}

	/**
	 * Prefers the view's own main view, otherwise looks up the page by the root page id, and
	 * throws if that also yields nothing.
	 */
	private IFormView getMainPageView(IFormView view) {
		IFormView mainPageView = view.getMainView();
		if (mainPageView == null) {
			String rootPageId = view.getFormShowParameter().getRootPageId();
			mainPageView = view.getView(rootPageId);
			if (mainPageView == null) {
				throw new KDException(new ErrorCode("mainView is null", "mainView is null"));
			}
		}
		return mainPageView;
	}

	/**
	 * Copies billTypeId and billTypeIds from the menu's JSON data into the map's "parameter"
	 * entry. That entry may be a JSONObject, a JSON string or absent; any other non-null value
	 * leaves the map untouched. Keys already in the parameter win. The entry is replaced only when
	 * something was added, so an unchanged string stays a string. Parse errors are logged and
	 * swallowed.
	 */
	private void addParameterBillTypeId(Map<String, Object> map) {
	    if (this.appMenuInfo == null) {
            return;
        }
	    String data = this.appMenuInfo.getData();
		if (StringUtils.isNotEmpty(data)) {

			JSONObject parameter = null;
			String parameterKey = "parameter";
			Object temp = map.get(parameterKey);
			try {
				if (temp instanceof JSONObject) {
					parameter = (JSONObject) temp;
				} else if (temp instanceof String) {
					parameter = JSONArray.parseObject((String) temp);
				} else {
					if (temp != null) {
						return;
					}
					parameter = new JSONObject(2);
				}
				JSONObject dataObject = JSONArray.parseObject(data);
				Object billTypeId = dataObject.get("billTypeId");
				Object billTypeIds = dataObject.get("billTypeIds");
				boolean  isAdd = false;
				// billTypeId is added only when it is a string that isValidBillTypeId accepts,
				// whereas billTypeIds below is copied without validation.
				if (billTypeId instanceof String && parameter.get("billTypeId") == null && isValidBillTypeId((String)billTypeId)) {
					isAdd =  true;
					parameter.put("billTypeId", billTypeId);
				}
				if (billTypeIds != null && parameter.get("billTypeIds") == null) {
					isAdd = true;
					parameter.put("billTypeIds", billTypeIds);
				}
				if (isAdd &&  parameter!= null && !parameter.isEmpty()) {
					map.put(parameterKey, parameter);
				}
			} catch (Exception e) {
				log.error("addParameterBillTypeId error", e);
			}
		}
	}

	/**
	 * Accepts an id only when the bill type loaded for it has enable "1" and status "C". A
	 * non-numeric id makes Long.parseLong throw, which the caller's catch logs.
	 */
	private boolean isValidBillTypeId(String billTypeId) {
	    if (StringUtils.isEmpty(billTypeId)) {
            return false;
        }
	    Long tempBillTypeId = Long.parseLong(billTypeId);
	    Map<Object, DynamicObject> billTypeObject = BillTypeServiceHelper.getBillTypeObject(null, tempBillTypeId);
	    if (billTypeObject != null && billTypeObject.get(tempBillTypeId) != null) {
	        DynamicObject dynamicObject = billTypeObject.get(tempBillTypeId);
	        if (dynamicObject != null) {
	            String enable = dynamicObject.getString("enable");
	            String status = dynamicObject.getString("status");
	            if ("1".equals(enable) && "C".equals(status)) {
	                return true;
                }
            }
        }
        return false;
    }

	public AppInfo getAppInfo() {
		return this.appInfo;
	}

	public IFormView getMainView() {
		return mainView;
	}

	public IFormView getCurrentView() {
		return currentView;
	}

	public String getAppNumber() {
		return appNumber;
	}

	public String getMenuId() {
		return menuId;
	}

	public String getAppName() {
		return appName;
	}

	public Map<String, Object> getParameter() {
		return parameter;
	}

	public AppMenuInfo getAppMenuInfo() {
		return appMenuInfo;
	}

	public boolean isAppHome() {
		return isAppHome;
	}

	public String getFormNumber() {
		return formNumber;
	}
}
