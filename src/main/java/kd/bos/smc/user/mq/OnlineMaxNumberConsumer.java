/*
 * Consumes login and logout messages, each a JSON string of a SessionHistoryDTO, and keeps
 * per-account online counters in a shared distributed cache. A login writes a new row to
 * bos_smc_onlinesession_his and updates the user record. A logout stamps logouttime on the stored
 * row and reads its client, which then selects the web or mobile counter. Either way,
 * saveOnlineUser then moves the client and any counters, snapshots both under the current minute
 * and bumps the daily count. Every counter key ends with the account id taken from the request
 * context.
 */
package kd.bos.smc.user.mq;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.mq.onlineUser.MqSessionInfo;
import kd.bos.login.mq.onlineUser.SessionHistoryDTO;
import kd.bos.login.utils.JSONUtils;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.smc.user.service.IUserService;
import kd.bos.smc.user.service.impl.UserServiceImpl;
import kd.bos.util.StringUtils;

public class OnlineMaxNumberConsumer implements MessageConsumer {

	private static Log logger = LogFactory.getLog(OnlineMaxNumberConsumer.class);
	/**
	 * 最大在线用户数
	 */
	public static final String ONLINE_NUM_MAX_ANY = "svc:login:onlineUserNum:any";
	/**
	 * web端用户数
	 */
	public static final String ONLINE_NUM_MAX_WEB = "svc:login:onlineUserNum:web";
	/**
	 * 移动端用户数
	 */
	public static final String ONLINE_NUM_MAX_MOBILE = "svc:login:onlineUserNum:mobile";
	/**
	 * 每分钟记录web端最大在线用户数
	 */
	public static final String MINUTE_ONLINE_NUM_WEB = "minute:svc:login:onlineUserNum:web";
	/**
	 * 每分钟记录移动端最大在线用户数
	 */
	public static final String MINUTE_ONLINE_NUM_MOBILE = "minute:svc:login:onlineUserNum:mobile";
	/**
	 * 每分钟记录最大在线用户数
	 */
	public static final String MINUTE_ONLINE_NUM_ANY = "minute:svc:login:onlineUserNum:any";
	/**
	 * 今日最大在线用户数
	 */
	public static final String COUNT_TODAY_ONLINE_NUM_ANY = "svc:login:countTodayOnlineUser:any";

	/**
	 * Shared by all consumer instances, so every counter and minute snapshot below lives in this
	 * one region and carries the account suffix to keep accounts apart.
	 */
	private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(
	        "customRegion", new DistributeCacheHAPolicy(true, true));

	private static final IUserService userService = new UserServiceImpl();

	@Override 
	public void onMessage(Object body, String messageId, boolean flag, MessageAcker acker) {
		try {
			String historyDTOStr = (String) body;
			SessionHistoryDTO historyDTO = JSONUtils.cast(historyDTOStr, SessionHistoryDTO.class);
			// A login message without session info writes no history row, but it is still counted
			// below if its type is web or mobile.
			if (historyDTO.isLogin() && historyDTO.getSessionInfo() != null) {
				DynamicObject[] dynamicObjects = getSessionInfo(historyDTO.getSessionInfo());
				SaveServiceHelper.save(dynamicObjects);
				userService.updateUserInfo(historyDTO.getSessionInfo());
			} else if (historyDTO.isLogout()) {
				// Must run before saveOnlineUser, because the logout type comes from the client
				// stored with the login row; a missing row leaves the type null, so no web or
				// mobile counter changes.
				String type = logoutSave(historyDTO.getSessionId());
				historyDTO.setType(type);
			}
			String accountId = RequestContext.get().getAccountId();
			saveOnlineUser(accountId, historyDTO);
			acker.ack(messageId);
		} catch (Exception e) {
			// Any failure, such as a non-string body, a bad JSON payload or a failed save,
			// discards the message instead of acknowledging it.
			logger.error("OnlineMaxNumberConsumer failed to process message " + messageId, e);
			acker.discard(messageId); 
		}
	}

	/**
	 * Example: a web login for account A increments svc:login:onlineUserNum:web_A and
	 * svc:login:onlineUserNum:any_A, then snapshots both under the current minute. A client other
	 * than web or mobile gives a null typeKey, so only the daily count moves.
	 */
	private static void saveOnlineUser(String accountId, SessionHistoryDTO historyDTO) {
		String typeKey = getType(historyDTO.getType(), accountId);
		if (StringUtils.isNotEmpty(typeKey)) {
			String anyTypeKey = ONLINE_NUM_MAX_ANY + "_" + accountId;
			if (historyDTO.isLogin()) {
				CACHE.inc(typeKey);
				CACHE.inc(anyTypeKey);
			} else {
				CACHE.decr(typeKey);
				CACHE.decr(anyTypeKey);
			}

			Calendar instance = Calendar.getInstance();
			int minute = instance.get(Calendar.MINUTE);
			cacheMinuteNum(typeKey, minute, historyDTO.getType(), accountId);
			cacheMinuteNum(anyTypeKey, minute, "any", accountId);
		}
		// Runs for every message, login or logout, whatever the client.
		CACHE.inc(COUNT_TODAY_ONLINE_NUM_ANY + "_" + accountId);
	}

	/**
	 * Reads the counter just changed and stores it as a one-entry map keyed minute_0 to minute_59,
	 * e.g. minute_37 at 10:37, under the per-minute key for the client type.
	 */
	private static void cacheMinuteNum(String cacheKey, int minute, String clientType, String accountId) {
		Map<String, String> data = new HashMap<>(1);
		String value = CACHE.get(cacheKey);
		data.put("minute_" + minute, value);
		CACHE.put(getMinuteType(clientType, accountId), data);
	}

	private static String getMinuteType(String type, String accountId) {
		if ("web".equals(type)) {
			return MINUTE_ONLINE_NUM_WEB + "_" + accountId;
		} else if ("mobile".equals(type)) {
			return MINUTE_ONLINE_NUM_MOBILE + "_" + accountId;
		} else if ("any".equals(type)) {
			return MINUTE_ONLINE_NUM_ANY + "_" + accountId;
		}
		return null;
	}

	/**
	 * Maps a client type to its counter key; any other value, including null, yields null.
	 */
	private static String getType(String type, String accountId) {
		if ("web".equals(type)) {
			return ONLINE_NUM_MAX_WEB + "_" + accountId;
		} else if ("mobile".equals(type)) {
			return ONLINE_NUM_MAX_MOBILE + "_" + accountId;
		}
		return null;
	}


	/**
	 * Copies the session fields onto one new history row; logouttime stays unset until logoutSave
	 * fills it.
	 */
	private DynamicObject[] getSessionInfo(MqSessionInfo sessionInfo) {
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("bos_smc_onlinesession_his");
		DynamicObject object = new DynamicObject(mainEntityType);
		object.set("language", sessionInfo.getLanguage());
		object.set("createtime", sessionInfo.getCreateTime());
		object.set("modifytime", sessionInfo.getModifyTime());
		object.set("modifierid", sessionInfo.getModifierId());
		object.set("userid", sessionInfo.getUserid());
		object.set("username", sessionInfo.getUsername());
		object.set("useropenid", sessionInfo.getUserOpenid());
		object.set("usertype", sessionInfo.getUserType());
		object.set("orgid", sessionInfo.getOrgId());
		object.set("logintime", sessionInfo.getLoginTime());
		object.set("yzjappid", sessionInfo.getYzjAppId());
		object.set("loginip", sessionInfo.getLoginIp());
		object.set("yzjappticket", sessionInfo.getYzjAppTicket());
		object.set("loginorg", sessionInfo.getLoginOrg());
		object.set("client", sessionInfo.getClient());
		object.set("acccompanyid", sessionInfo.getAccCompanyId());
		object.set("kdcsrftoken", sessionInfo.getKdcsrfToken());
		object.set("api3rdappid", sessionInfo.getApi3rdAppId());
		object.set("api3rdappnum", sessionInfo.getApi3rdAppNum());
		object.set("bizpartnerid", sessionInfo.getBizPartnerId());
		object.set("expiredtime", sessionInfo.getExpiredTime());
		object.set("sessionid", sessionInfo.getSessionId());
		object.set("datetime", sessionInfo.getDatetime());
		return new DynamicObject[] {object};
	}

	/**
	 * Looks up the history row by session id, stamps the current time as logouttime, saves the row
	 * and returns its client field; returns null when no row matches.
	 */
	public static String logoutSave(String sessionId) {
		String type = null;
		Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper
		        .loadFromCache("bos_smc_onlinesession_his", new QFilter[] {
		                new QFilter("sessionid", "=", sessionId) });
		if (null != objectMap && objectMap.size() > 0) {
			DynamicObject object = null;
			// If several rows match, only the last one the map yields is updated.
			for (Map.Entry<Object, DynamicObject> objectEntry : objectMap.entrySet()) {
				object = objectEntry.getValue();
			}
			if (object != null) {
				Date date = new Date();
				object.set("logouttime", date);
				type = object.getString("client");
				SaveServiceHelper.save(new DynamicObject[] {object});
			}
		}
		return type;
	}
}
