/*
 * Base for privacy-statement signing plugins; it builds the list of statements to show from the
 * form's custom parameters and keeps that list in the page cache between requests.
 * getPrivacystmtData takes ids either from "privacyOrgIdMap" (statement id to org id) or from a
 * single "privacystmtId" and loads those statements. It fills PrivacyStatementInfo objects with
 * content, form number, country and main flag, and for org-based signing it also sets the matching
 * org name. When no id is found, it falls back to a JSON "data" parameter. setPrivacyPageCache
 * stores the list as JSON so that getPrivacyDatasFromPageCache can rebuild it; reading before
 * storing yields an empty list.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.service.bo.PrivacyStatementInfo;
import kd.bos.portal.service.impl.PrivacyStatementServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 隐私声明签署基类
 */
public class PrivacyStatementOpAbstract extends AbstractFormPlugin {

	/**
	 * Page-cache key under which the statement list is kept as a JSON string.
	 */
	private static final String PRIVACY_DATAS = "privacyDatas";
	
	/**
	 * Used here only to decide whether a loaded statement is the main one.
	 */
	PrivacyStatementServiceImpl privacyStatementService = new PrivacyStatementServiceImpl();

	/**
	 * 查询隐私声明内容
	 */
	List<PrivacyStatementInfo> getPrivacystmtData() {
		List<PrivacyStatementInfo> result = new ArrayList<PrivacyStatementInfo>(10);
		// When this map is present it takes precedence, and the single "privacystmtId" parameter
		// is ignored.
		Map<String, Object> privacyOrgIdMap = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("privacyOrgIdMap");
		Set<Long> privacyIds = new HashSet<Long>(10);
		if (privacyOrgIdMap == null) {
			// 单个隐私声明先判断
			String privacystmtId = (String) this.getView().getFormShowParameter().getCustomParam("privacystmtId");
			// A missing or non-numeric id leaves the set empty, which leads to the "data" fallback
			// below.
			if (StringUtils.isNumeric(privacystmtId)) {
				privacyIds.add(Long.valueOf(privacystmtId));
			}
		} else {
			// 组织隐私声明通过map取
			privacyIds = privacyOrgIdMap.keySet().stream().map(Long::valueOf).collect(Collectors.toSet());
		}
		if (!privacyIds.isEmpty()) {
		    // Caps the IN filter at 1000 ids; which ids survive depends on the set's iteration
		    // order, so with 1200 ids, 200 of them are not loaded.
		    if (privacyIds.size() > 1000) {
		        privacyIds = privacyIds.stream().limit(1000).collect(Collectors.toSet());
		    }
			QFilter idFilter = new QFilter("id", "in", privacyIds);
			// The result list follows the iteration order of this map's values, not the order of
			// the requested ids.
			Map<Object, DynamicObject> privacyStmts = BusinessDataServiceHelper.loadFromCache("privacystatement",
					"id, content, content_tag, usescope, form, org, country", new QFilter[] { idFilter });
			for (DynamicObject privacyStmt : privacyStmts.values()) {
				PrivacyStatementInfo privacyData = new PrivacyStatementInfo();
				// The content_tag field, not content, is stored as the statement's content.
				privacyData.setContent(privacyStmt.getString("content_tag"));
				Long privacyId = privacyStmt.getLong("id");
				privacyData.setPkid(privacyId);
				DynamicObject form = privacyStmt.getDynamicObject("form");
				if (form != null) {
					String number = form.getString("number");
					privacyData.setFormid(number);
				}
				DynamicObject country = privacyStmt.getDynamicObject("country");
				if (country != null) {
					Long countryId = country.getLong("id");
					privacyData.setCountryId(countryId);
				}
				boolean isMain = privacyStatementService.isMainPrivacyStmt(privacyStmt);
				privacyData.setMain(isMain);
				result.add(privacyData);
				// In single-statement mode there is no org to attach, so the org fields stay
				// unset.
				if (privacyOrgIdMap == null) {
					continue;
				}
				// 组织相关参数
				DynamicObjectCollection orgs = privacyStmt.getDynamicObjectCollection("org");
				if (orgs == null || orgs.size() == 0) {
					continue;
				}
				// Map keys are strings, so the Long id is converted to a string for the lookup; a
				// statement with no entry in the map gets no org.
				Object orgId = privacyOrgIdMap.get(privacyId + "");
				if (orgId == null) {
					continue;
				}
				for (DynamicObject org : orgs) {
					DynamicObject orgBaseData = org.getDynamicObject("fbasedataid");
					// Compared as strings because the map value's type is not fixed; if several
					// org rows match, the last one sets the name and id.
					if (orgId.toString().equals(orgBaseData.getString("id"))) {
						ILocaleString name = orgBaseData.getLocaleString("name");
						privacyData.setOrgName(name.toString());
						privacyData.setOrgId(Long.valueOf(orgId.toString()));
					}
				}
			}
		} else {
			// 无隐私声明ID时从data参数反序列化
			String data = (String) this.getView().getFormShowParameter().getCustomParam("data");
			if (StringUtils.isNotBlank(data)) {
				// Used when no id was given: the caller passes the whole statement as JSON, and
				// blank data leaves the result empty.
				PrivacyStatementInfo mapData = SerializationUtils.fromJsonString(data, PrivacyStatementInfo.class);
				result.add(mapData);
			}
		}
		return result;
	}

	void setPrivacyPageCache(List<PrivacyStatementInfo> privacystmtDatas) {
		this.getPageCache().put(PRIVACY_DATAS, SerializationUtils.toJsonString(privacystmtDatas));
	}

	List<PrivacyStatementInfo> getPrivacyDatasFromPageCache() {
		String privacyDataStr = this.getPageCache().get(PRIVACY_DATAS);
		// Returns an empty list rather than null when nothing has been cached yet.
		if (StringUtils.isBlank(privacyDataStr)) {
			return new ArrayList<PrivacyStatementInfo>(0);
		} else {
			return SerializationUtils.fromJsonStringToList(privacyDataStr, PrivacyStatementInfo.class);
		}
	}
}
