/*
 * Builds a map for a user's form-scope privacy statement: it asks the implementation service for
 * the user's statements, takes the first one, reads that record's content_tag field by id, and
 * returns pkid, content and formid as strings.
 */
package kd.bos.portal.privacystatement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.service.enums.UseScope;
import kd.bos.portal.service.impl.PrivacyStatementServiceImpl;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 
 * 隐私声明服务对外接口
 *
 */
@Deprecated
public class PrivacyStatementService {
	
	
	private PrivacyStatementServiceImpl  privacyStatementService;
	
	public PrivacyStatementService(){
		
		privacyStatementService = new PrivacyStatementServiceImpl();
	}
	
	/**
	 * 辅助方法--获取最终隐私声明内容
	 * @param formid
	 * @param locale
	 * @param userId
	 * @param countryId
	 * @return
	 */
	public Map<String,String> getUserPrivacyStmt(String formid, String locale, Long userId, long countryId){
		Map<String,String> userPrivacyStmt = new HashMap<String,String>();
		List<DynamicObject> userPrivacyStmts = privacyStatementService.getUserPrivacyStatement(userId, UseScope.FORM.getType(), formid, locale);
		// With no statement found the returned map is empty, so callers get neither pkid nor
		// content.
		if(!CollectionUtils.isEmpty(userPrivacyStmts)){
			DynamicObject privacyStmt = userPrivacyStmts.get(0);
			Long pkid = privacyStmt.getLong("id");
			
			QFilter idFilter = new QFilter("id", "=", pkid);
			
			// The content is read again by primary key; when that row is missing, content stays an
			// empty string while pkid and formid are still filled.
			DynamicObject privacyData = QueryServiceHelper.queryOne("privacystatement", "content_tag", new QFilter[]{idFilter});
			
			String content = "";
			if(privacyData != null){
				content = privacyData.getString("content_tag");
			}
			
			userPrivacyStmt.put("pkid", pkid + "");
			userPrivacyStmt.put("content", content);
			userPrivacyStmt.put("formid", formid);
		}
		return userPrivacyStmt;
	}

}
