/*
 * Upserts single sign-on settings sent by the calling third-party app, then passes the host names
 * of their URLs to the open API IP settings. The permission check runs first, and nothing is
 * loaded or saved unless the current user is that app's agency user. Stored records with source
 * "0" are indexed by account id plus app id. Each incoming map either updates its matching record
 * or becomes a new record with fixed defaults. Inserts are saved before updates, and the hosts go
 * to `updateSsoIpInfoByThirdAppNum` twice, first with false and then with true.
 */
package kd.bos.portal.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.security.api.impl.OpenApiAuthServiceImpl;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

@ApiController(value = "tenantConfig", desc = "租户认证配置")
@ApiMapping(value = "/tenantConfig")
public class TenantConfigController {

	private static Log logger = LogFactory.getLog(TenantConfigController.class);

	/**
	 * 分发数据
	 */
	@ApiPostMapping(value = "/dispense", desc = "分发数据")
	public CustomApiResult<Map<String, String>> dispense(@ApiParam("参数") List<Map<String, Object>> params) {
		Map<String, String> result = new HashMap<String, String>(8);
		// On failure the method returns code 10010 before any data is read.
		boolean checkPermResult = checkPerm();
		if (!checkPermResult) {
			logger.info("user is not agencyuser.");
			return CustomApiResult.fail("10010", "user is not agencyuser.");
		}
		// A null or empty list skips all work but still returns success with an empty map.
		if (params != null && params.size() > 0) {
			List<DynamicObject> insertList = new ArrayList<DynamicObject>(8);
			List<DynamicObject> updateList = new ArrayList<DynamicObject>(8);
			String key = "";
			// Only records with source "0" can be matched, so an incoming entry that matches a
			// record of another source is inserted as a new record.
			DynamicObject[] ssoAuthConfigArray = BusinessDataServiceHelper.load("third_sso_auth_config",
					"appid,accountid,source",
					new QFilter[] { new QFilter("source", "=", "0") });
			Map<String, Object> ssoAuthConfigMap = new HashMap<String, Object>(8);
			for (DynamicObject ssoAuthConfig : ssoAuthConfigArray) {
				// The key joins the two values with a separator, so different account and app pairs
				// give different keys.
				key = ssoAuthConfig.getString("accountid") + "\u0001" + ssoAuthConfig.getString("appid");
				ssoAuthConfigMap.put(key, ssoAuthConfig);
			}
			List<String> list = new ArrayList<String>(8);
			String oepnApiAppId = "";
			for (Map<String, Object> map : params) {
				// 查询更新或者插入
				DynamicObject data = BusinessDataServiceHelper.newDynamicObject("third_sso_auth_config");
				// `String.valueOf` turns a missing field into "null" instead of failing. Two
				// incoming maps with the same new key each create their own record, so both get
				// inserted.
				key = String.valueOf(map.get("accountid")) + "\u0001" + String.valueOf(map.get("appid"));
				if (ssoAuthConfigMap != null && ssoAuthConfigMap.containsKey(key)) {
					// 更新
					data = (DynamicObject) ssoAuthConfigMap.get(key);
				}
				// Values are copied as given, so a missing field overwrites a stored value with
				// null on update.
				data.set("thirduser", map.get("thirduser"));
				data.set("appid", map.get("appid"));
				data.set("accountid", map.get("accountid"));
				data.set("appsecret", map.get("appsecret"));
				data.set("systemname", map.get("systemname"));
				data.set("userflag", map.get("userflag"));
				data.set("url", map.get("url"));
				if (ssoAuthConfigMap != null && ssoAuthConfigMap.containsKey(key)) {
					// 更新
					updateList.add(data);
				} else {
					// 插入
					data.set("auth_protocol", "0");
					data.set("integmode", "0");
					data.set("enable", "1");
					data.set("source", "0");
					data.set("createtime", new Date());
					insertList.add(data);
				}
				if (map.get("url") != null) {
					String url = map.get("url").toString();
					if (url.startsWith("https://")) {
						int length = "https://".length();
						url = url.substring(length);
					} else if (url.startsWith("http://")) {
						int length = "http://".length();
						url = url.substring(length);
					}
					url = url.split("/")[0];
					list.add(url);
				}
				// Only the last non-null `oepnApiAppId` in the batch is used.
				if (map.get("oepnApiAppId") != null) {
					oepnApiAppId = map.get("oepnApiAppId").toString();
				}
			}
			if (insertList != null && insertList.size() > 0) {
				SaveServiceHelper.save(insertList.toArray(new DynamicObject[insertList.size()]));
			}
			if (updateList != null && updateList.size() > 0) {
				SaveServiceHelper.update(updateList.toArray(new DynamicObject[updateList.size()]));
			}

			logger.info(list.toString() + "#" + oepnApiAppId);
			// 更新第三方应用的ip信息
			if (StringUtils.isNotBlank(oepnApiAppId) && list != null && list.size() > 0) {
				// Each call has its own try, so a failure in the first is only logged, the second
				// still runs, and the endpoint still returns success.
				try {
					OpenApiAuthServiceImpl openApiAuthService = new OpenApiAuthServiceImpl();
					openApiAuthService.updateSsoIpInfoByThirdAppNum(oepnApiAppId, list, false);
				} catch (Exception e) {
					logger.error(e);
				}
				try {
					OpenApiAuthServiceImpl openApiAuthService = new OpenApiAuthServiceImpl();
					openApiAuthService.updateSsoIpInfoByThirdAppNum(oepnApiAppId, list, true);
				} catch (Exception e) {
					logger.error(e);
				}
			}
		}
		return CustomApiResult.success(result);
	}

	/**
	 * 校验权限
	 */
	private boolean checkPerm() {
		// This returns true only if a `third_app` row has the request's API app id, has the
		// current user as its agency user, and has `isagencyuser` "1". A null or non-numeric app
		// id makes `Long.parseLong` throw out of the endpoint.
		DynamicObject[] data = BusinessDataServiceHelper.load("third_app", "id",
				new QFilter[] { new QFilter("agencyuser.id", "=", RequestContext.get().getCurrUserId()),
						new QFilter("id", "=", Long.parseLong(RequestContext.get().getApi3rdAppId())),
						new QFilter("isagencyuser", "=", "1") });
		if (data != null && data.length > 0) {
			return true;
		}
		return false;
	}

}
