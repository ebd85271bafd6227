/*
 * Serves two portal HTTP actions that reply with JSON. getSystemParam gathers user info,
 * shortcuts, attachment, map, license, session SSO, extension and display settings into one map
 * and serialises it; if any step throws, it logs the error and writes an empty string.
 * submitKDData, which is deprecated, reads a "data" list of project ids from the request body and
 * removes the data-collection records of each numeric id in the resolved account. It replies with
 * a success flag, and guest users get false with no change. Only the privacy-statement service is
 * held per instance; the other services are created on each call.
 */
package kd.bos.portal.action;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.config.RateLimiterConfiguration;
import kd.bos.context.RequestContext;
import kd.bos.data.collect.service.DataCollectionDBService;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.KDException;
import kd.bos.form.attachment.common.AttachmentKit;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.RequestUtils;
import kd.bos.map.MapServiceUtils;
import kd.bos.portal.service.IPortalParamService;
import kd.bos.portal.service.IPrivacyStatementService;
import kd.bos.portal.service.impl.PortalParamServiceImpl;
import kd.bos.portal.service.impl.PrivacyStatementServiceImpl;
import kd.bos.portal.util.NewPortalUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.udesk.UdeskImUtil;
import kd.bos.util.JSONUtils;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;

/**
 * 门户管理 Action
 */

public class PortalAction {


	private static final Log logger = LogFactory.getLog(PortalAction.class);
	private IPrivacyStatementService privacyStatementService = new PrivacyStatementServiceImpl();

	/**
	 * 获取门户系统参数信息
	 */
	public void getSystemParam(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
			throws IOException {
		// Stays empty if anything below throws, so the client gets an empty body rather than a
		// partial map.
		String data = "";
		try {
			IPortalParamService portalParamService = new PortalParamServiceImpl();
			Map<String, Object> result = new HashMap<>(8);
			result.put("portalUserInfo", portalParamService.getPortalUserInfo());
			result.put("shortCutInfo", portalParamService.loadShortcutsBasedata());
			result.put("attachmentSysInfo", AttachmentKit.getAttachmentSysParams());
			// The RTL image config is added only in right-to-left mode.
			if(AttachmentKit.isRTL()){
				result.put("rtlConfig", AttachmentKit.getRTLImgConfig());
			}
			result.put("mapServiceConfiguration", MapServiceUtils.getMapServiceConfiguration());
			String type = portalParamService.getSysModeType();
			if(StringUtils.isNotEmpty(type)) {
				// A non-numeric mode type throws here, and the outer catch turns that into an
				// empty response.
				result.put("modeType", Integer.parseInt(type));
			}
			result.put("isOverSeaProduct", LicenseServiceHelper.isOverSeaProduct());
			String udeskImConfig = UdeskImUtil.getUdeskImConfig();
			if (StringUtils.isNotEmpty(udeskImConfig)) {
				result.put("udeskImConfig", udeskImConfig);
			}
			Object initTasksInfo = DispatchServiceHelper.invokeBOSService("bos", "SchTaskFormService",
					"getUnConfirmTasks");
			if (!ObjectUtils.isEmpty(initTasksInfo)) {
				result.put("initTasksInfo", initTasksInfo);
			}
			setSsoHeaderPramas(result);
			// Extension data is merged with putAll and overrides earlier keys of the same name;
			// only a KDException is caught here, other failures reach the outer catch.
			try {
				Map<String, Object> map = (Map<String, Object>) DispatchServiceHelper.invokeBOSService("bos","IExtLoginConfigService","getExtData",new Object[]{"BOS_SVC_PORTAL_SYSTEM_PARAM"});
				result.putAll(map);
			} catch (KDException e) {
				logger.info("getExtData error", e);
			}
			// Set again after the merge so that extension data cannot replace a non-empty
			// initTasksInfo.
			if(!ObjectUtils.isEmpty(initTasksInfo)) {
				result.put("initTasksInfo", initTasksInfo);
			}
			result.put("systemEnvInfo",portalParamService.getSystemEnvInfo());
			result.put("systemForm",privacyStatementService.getPrivacyStatement());
			boolean isOEM = DevVerifyServiceHelper.isOEMEnv();
			// The productType and spreadAvailable keys are present only in an OEM environment.
			if(isOEM){
				result.put("productType","oem");
				result.put("spreadAvailable",isOemSpreadJs());
			}
			result.put("largeTextLimitSize", RateLimiterConfiguration.get().getLargeTextPostLimitSize());
			result.put("userDisplaySetting", NewPortalUtils.getPersonConfig("fontsize"));
			data = SerializationUtils.toJsonString(result);
		} catch (Exception e) {
			logger.info("getSystemParam", e);
		}
		// A response is always written, even when data is still empty.
		ActionUtil.writeResponseJson(servletResponse, data);
	}

	/**
	 * 是否是OEM版本的SpreadJs
	 */
	private boolean isOemSpreadJs() {
		try{
			LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("OEM_SPREADJS");
			if (checkResult == null) {
				return false;
			}

			// Returns false for a null result, a null hasLicense or any exception.
			return  checkResult.getHasLicense() == null ? false : checkResult.getHasLicense().booleanValue();
		} catch (Exception e) {
			logger.info("set spreadAvailable error", e);
			return false;
		}
	}

	/**
	 * sso 登录后从会话中取出的sso的headers参数，设置到result中返回给前端
	 * @param result
	 */
	private void setSsoHeaderPramas(Map<String, Object> result) {
		try {
			String globalSessionId = RequestContext.get().getGlobalSessionId();
			SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
			// SSO headers are stored in the global session as a JSON string under "ssoParmas"; any
			// failure is only logged and leaves the key out.
			Map<String, String> sessionInfo = sessionDAO.getAttributesAsMap(new String[]{"ssoParmas"});
			String paramsMapStr = sessionInfo.get("ssoParmas");
			if (StringUtils.isNotEmpty(paramsMapStr)) {
				HashMap<String, String> paramsMap = (HashMap<String, String>) JSONUtils.cast(paramsMapStr, HashMap.class);
				result.put("ssoParmas",paramsMap);
			}
		} catch (Exception e) {
			logger.info(e.getMessage(), e);
		}
	}

	/**
	 * 根据请求体 data 中的项目组 ID，删除对应的数据采集记录。
	 */
	@Deprecated
	public void submitKDData(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
			throws IOException {
		Map<String, Object> result = new HashMap<>(8);
		// Starts as false and becomes true only if the try block finishes.
		result.put("success",Boolean.FALSE);
		if (isGuestUser()) {
			ActionUtil.writeResponseJson(servletResponse, SerializationUtils.toJsonString(result));
			return;
		}
		try {
			String requestBody = RequestUtils.getRequestBody(servletRequest);
			// An empty body, a non-map body or a missing list still ends with success true,
			// because the flag is set after these checks.
			if(StringUtils.isNotEmpty(requestBody)) {
				Map<String,Object> bodyMap = (Map<String,Object>) JSONUtils.cast(requestBody,HashMap.class);
				if(bodyMap!=null) {
					List<String> groupList = getProjectId(bodyMap);
					if (groupList != null && groupList.size()>0) {
						for(String groupId:groupList) {
							// Non-numeric ids are skipped silently.
							if(StringUtils.isNumericString(groupId)) {
								String tenantId = RevProxyUtil.getTenantCode(servletRequest);
								String accountId = RequestUtils.getParamerter(servletRequest, RequestContext.get().getAccountId());
								// The account is resolved again for each id, from the tenant code
								// and request parameters.
								Account currentAccount = AccountUtils.getCorrectAccount(accountId, tenantId);
								DataCollectionDBService.removeByProjectId(currentAccount, Long.parseLong(groupId));
							}
						}
					}
				}
			}
			result.put("success",Boolean.TRUE);
		} catch (Exception e) {
			logger.error("submitKDData error", e);
		}
		ActionUtil.writeResponseJson(servletResponse,SerializationUtils.toJsonString(result));
	}

	/**
	 * Returns the "data" value only when it is a List, otherwise null. Elements are not checked,
	 * so a non-string element fails in the caller's loop and that request ends with success false.
	 */
	private List<String> getProjectId(Map<String, Object> bodyMap) {
		List<String> projectList = null;
		Object idObj = bodyMap.get("data");
		if (idObj instanceof List) {
			projectList  = (List<String>) idObj;
		}
		return projectList;
	}

	private boolean isGuestUser() {
		// A null request context is not treated as a guest; only user id "-1" is.
		return RequestContext.get()!=null && "-1".equals(RequestContext.get().getUserId());
	}
}
