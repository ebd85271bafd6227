/*
 * Checks privacy statement records before they are saved. For each entity it first checks the
 * required fields: a business object is needed when the use scope is the form scope, the version
 * must fit the pattern, and a locale must be chosen. It then builds equality filters from version,
 * use scope, form, locale, country and organizations. A query for other statements with all of
 * these filters catches duplicate combinations. A second query without the version filter finds
 * every other version of the same statement, and the new version must be numerically greater than
 * the largest of them.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.service.enums.UseScope;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class PrivacyStatementSaveValidate  extends AbstractValidator {
	
	private static Log logger = LogFactory.getLog(PrivacyStatementSaveValidate.class);
	
	private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
	
	private static final String VERSION = "version";
	
	private static final String USESCOPE = "usescope";
	
	private static final String COUNTRY = "country";
	
	private static final String NUMBER = "number";
	
	private static final String FORM = "form";
	
	private static final String PRIVACYSTATEMENT = "privacystatement";
	
	/**版本格式：以小写字母v开头，例如“v1.0”、“v2.3”*/
	private Pattern pattern = Pattern.compile("^[v]\\d+(\\.\\d+){0,1}?$");

	@SuppressWarnings("unused")
	public void validate() {

		for (ExtendedDataEntity dynamicObject : dataEntities) {

			try {
				DynamicObject baseData = dynamicObject.getDataEntity();
				DynamicObject formObj = baseData.getDynamicObject(FORM);
				String useScope = baseData.getString(USESCOPE);
	
				// A missing business object is an error only for the form use scope; other scopes
				// may leave it empty.
				if (formObj == null && UseScope.FORM.getType().equals(useScope)) {
					String message = ResManager.loadKDString("业务对象不存在，请选择业务对象。", "PrivacyStatementSaveValidate_2", BOS_PORTAL_PLUGIN, new Object[] {});
					addErrorMessage(dynamicObject, message);
					continue;
				}
	
				QFilter useScopeFilter = new QFilter(USESCOPE, "=", useScope);
	
				// When there is no business object, or it has no number, formFilter stays null and
				// goes into both filter arrays below as null.
				QFilter formFilter = null;
				if (formObj != null && StringUtils.isNotEmpty(formObj.getString(NUMBER))) {
					String formid = formObj.getString(NUMBER);
					formFilter = new QFilter(FORM, "=", formid);
				}
	
				String version = baseData.getString(VERSION);
				
				Matcher matcher = pattern.matcher(version);
				// The format check runs before any version parsing, so the later substring(1)
				// always yields a number, for example "v2.3" gives 2.3.
				if(!matcher.matches()) {
					String message = ResManager.loadKDString("版本格式要求：以小写字母v开头，例如“v1.0”、“v2.3”。", "PrivacyStatementSaveValidate_0", BOS_PORTAL_PLUGIN, new Object[] {});
					addErrorMessage(dynamicObject, message);
					continue;
				}
	
				QFilter versionFilter = new QFilter(VERSION, "=", version);
	
				DynamicObject localeObj = baseData.getDynamicObject("locale");
				if (localeObj == null) {
					String message = ResManager.loadKDString("语种类型不存在，请选择语种。", "PrivacyStatementSaveValidate_3", BOS_PORTAL_PLUGIN, new Object[] {});
					addErrorMessage(dynamicObject, message);
					continue;
				}
				String locale = localeObj.getString(NUMBER);
				QFilter localeFilter = new QFilter("locale.number", "=", locale);
	
				DynamicObject countryObj = baseData.getDynamicObject(COUNTRY);
				// A statement without a country is stored and compared as country id 0, so it only
				// matches other statements that have no country.
				Long countryId = (countryObj == null) ? 0 :countryObj.getLong("id");
				
				QFilter countryFilter = new QFilter(COUNTRY, "=", countryId);
				
				//组织
				List<Long> orgIds = new ArrayList<>(10);
				// Gathers the ids of the organizations picked in the multi-select org field, each
				// taken from the entry's fbasedataid reference.
				DynamicObjectCollection orgs = baseData.getDynamicObjectCollection("org");
				if(!CollectionUtils.isEmpty(orgs)) {
					for (Iterator iterator = orgs.iterator(); iterator.hasNext();) {
						DynamicObject orgEntry = (DynamicObject) iterator.next();
						DynamicObject orgBaseData = orgEntry.getDynamicObject("fbasedataid");
						Long orgId = orgBaseData.getLong("id");
						orgIds.add(orgId);
					}
				}
				QFilter orgFilter;
				// With no organizations picked, the filter matches statements whose org entry is
				// null, so a statement without orgs only collides with other statements without
				// orgs.
				if(orgIds.size() > 0)
					orgFilter = new QFilter("org.fbasedataid", "in", orgIds);
				else
					orgFilter = new QFilter("org.fbasedataid", "is null", "");
				
				//排除当前单据自身。
				Object id = dynamicObject.getBillPkId();
				// Leaves out the record being saved, so saving an existing statement again does
				// not count as a duplicate of itself.
				QFilter pkidNotEqFilter = new QFilter("id", "!=", id);
				
				QFilter[] uniquefilter = new QFilter[] { pkidNotEqFilter, versionFilter, useScopeFilter, formFilter,
						localeFilter, countryFilter, orgFilter };
				DynamicObjectCollection uniquePrivacy = QueryServiceHelper.query(PRIVACYSTATEMENT, "id, number", uniquefilter);
				
				if (!CollectionUtils.isEmpty(uniquePrivacy)) {
					String joincharacter = ResManager.loadKDString("、", "PrivacyStatementSaveValidate_5", BOS_PORTAL_PLUGIN, new Object[] {});
					List<String> tipFields = new ArrayList<>(10);
					tipFields.add(ResManager.loadKDString("“版本”、“作用范围”、“业务对象”、“语种”", "PrivacyStatementSaveValidate_6", BOS_PORTAL_PLUGIN, new Object[] {}));
					// The duplicate message names country and organization only when their system
					// switches are on or the record actually sets them, which keeps the message to
					// fields that mattered.
					Boolean countryValue = (Boolean) SystemParamServiceHelper.loadPublicParameterFromCache("privacy_country_switch");
					boolean isCountry = (countryValue == null) ? false : countryValue;
					if( isCountry || countryId != 0 )
						tipFields.add(ResManager.loadKDString("“国家/地区”", "PrivacyStatementSaveValidate_7", BOS_PORTAL_PLUGIN, new Object[] {}));
					Boolean orgValue = (Boolean) SystemParamServiceHelper.loadPublicParameterFromCache("privacy_org_switch");
					boolean isOrg = (orgValue == null) ? false : orgValue;
					if( isOrg || orgIds.size() > 0 )
						tipFields.add(ResManager.loadKDString("“行政组织”", "PrivacyStatementSaveValidate_8", BOS_PORTAL_PLUGIN, new Object[] {}));
					String fieldName = String.join(joincharacter, tipFields);
					
					addErrorMessage(dynamicObject, String.format(
						ResManager.loadKDString("%s 的组合值重复，请至少修改一项。", "PrivacyStatementSaveValidate_4", BOS_PORTAL_PLUGIN,
								new Object[] {}), fieldName));
					// 此处不return，进入后续校验状态。
				}
	
				// Uses the same key without the version, so it returns every other version of this
				// statement for the same scope, form, locale, country and orgs.
				QFilter[] filter = new QFilter[] { formFilter, localeFilter, pkidNotEqFilter, useScopeFilter,
						countryFilter, orgFilter };
				DynamicObjectCollection privacystmts = QueryServiceHelper.query(PRIVACYSTATEMENT, "id, number, version",
						filter);
				if (!CollectionUtils.isEmpty(privacystmts)) {
					List<String> list = privacystmts.stream().map(d -> d.getString(VERSION))
							.collect(Collectors.toList());
					
					// Versions are compared as doubles after the leading "v". With stored v1.0 and
					// v2.3 the maximum is v2.3: saving v2.3 gives result 0 and is rejected, while
					// v2.4 passes. Note that "v1.10" parses as 1.1, which is smaller than "v1.9".
					String maxVersion = list.stream().max(Comparator.comparing(v -> Double.valueOf(v.substring(1)))).orElse("v0");
					Double curVersionNum = Double.valueOf(version.substring(1));
					Double maxVersionNum = Double.valueOf(maxVersion.substring(1));
					int result = maxVersionNum.compareTo(curVersionNum);
					
					if(result >= 0) {
						String message = String.format(ResManager.loadKDString("新版本号需要大于历史版本：%s。", "PrivacyStatementSaveValidate_1", BOS_PORTAL_PLUGIN, new Object[] {}), maxVersion);
						addErrorMessage(dynamicObject, message);
						continue;
					}
				}
				
			}catch(Exception ex) {
				// When an exception happens while checking an entity, it is logged and that entity
				// gets a general error message so it does not pass validation.
				logger.info("privacy valid error", ex);
				addErrorMessage(dynamicObject, ResManager.loadKDString("隐私声明校验失败，请检查数据后重试。", "PrivacyStatementSaveValidate_9", BOS_PORTAL_PLUGIN, new Object[] {}));
			}
		}
	}
}
