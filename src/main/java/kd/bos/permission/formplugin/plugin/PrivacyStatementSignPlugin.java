/*
 * Lists privacy statement signing records. Non-admin managers see only the users they are in
 * charge of, plus themselves. Two toolbar buttons each require exactly one selected row, which
 * selectOneRow loads in full. The detail button opens the signing page as a modal with the
 * statement content. The history button opens the history list as a modal, passing a JSON filter
 * map built from the record.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ChatEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PrivacyStatementSignPlugin extends AbstractListPlugin {
	private static final Log logger = LogFactory.getLog(PrivacyStatementSignPlugin.class);
	private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
	private static final String KEY_MAINBAR = "tbmain";

	public void chat(ChatEvent e) {
		e.setCancel(true);
	}
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(KEY_MAINBAR);
	}
	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> filters = e.getQFilters();
		addUserFilter(filters);
	}
	
	private void addUserFilter(List<QFilter> filters) {
		RequestContext context = RequestContext.get();
		Long userId = context.getCurrUserId();
		// If the admin is in charge of all users, no user filter is added and every record is
		// listed.
		UserScopeResult userScopeResult = PermissionServiceHelper.getAdminChargeUser(userId);
		
		if( !userScopeResult.isAllUser() ) {
			List<Long> userIds = userScopeResult.getUserIDs();
		
			// Adds the current user so their own signing records also show up.
			userIds.add(userId);
			QFilter userFilter =new QFilter("user", "in", userIds);
			filters.add(userFilter);
		}
		
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
        String key=evt.getItemKey();
        // Any other toolbar key is ignored.
        switch (key) {
        case "tbldetail":
        	showForm();
            break;
        case "tblhistory":
        	showHistory();
            break;
        }
	}
	
	
	/**
	 * Builds the filterParams map with the keys userId, form, orgId and countryId. These are
	 * exactly the keys PrivacyStatementSignHistoryPlugin reads back.
	 */
	private void showHistory() {
		DynamicObject dynamicObject;
		// selectOneRow throws when the selection is not exactly one row, and its message is shown
		// as a tip.
		try {
			dynamicObject = selectOneRow();
		}catch(Exception e) {
			logger.info("selectOneRow", e);
			this.getView().showTipNotification(e.getMessage());
			return;
		}
		
		DynamicObject privacystmt = dynamicObject.getDynamicObject("privacystmt");

		ListShowParameter lsp = ShowFormHelper.createShowListForm("userprivacystmthistory", false);
		lsp.getOpenStyle().setShowType(ShowType.Modal);
		
		DynamicObject user = dynamicObject.getDynamicObject("user");
		if(user == null) {
			getView().showTipNotification(ResManager.loadKDString("用户不存在。", "PrivacyStatementSignPlugin_2", BOS_PORTAL_PLUGIN, new Object[] {}));
			return;
		}
			
		Object userId = user.get("id");
		
		Map<String, Object> filterMap = new HashMap<>();
		filterMap.put("userId", userId);
		
		DynamicObject formObject = privacystmt.getDynamicObject("form");
		// The form key is left out when the statement has no business object, so the history list
		// filters on the ALL use scope instead.
		if(!ObjectUtils.isEmpty(formObject)) {
			Object formid = formObject.get("number");
			filterMap.put("form", formid);
		}
		
		DynamicObject org = dynamicObject.getDynamicObject("org");
		if(org != null) {
			Long orgId = org.getLong("id");
			filterMap.put("orgId", orgId);
		}
		
		// Defaults to 0 so that statements without a country match the history filter's no-country
		// value.
		Long countryId = 0L;
		DynamicObject country = privacystmt.getDynamicObject("country");
		if(country != null) {
			countryId = country.getLong("id");
		}
		filterMap.put("countryId", countryId);
		

		lsp.setCustomParam("filterParams", SerializationUtils.toJsonString(filterMap));
		
		
		getView().showForm(lsp);
	}
	
	/**
	 * Loads the single selected row as a full record. A selection of more than one row and an
	 * empty selection each raise a KDException with a different message. The entity type comes
	 * from the configuration of the list's bill form, and the selected primary key is used as a
	 * long id.
	 */
	private DynamicObject selectOneRow(){
		BillList billList = (BillList) getView().getControl("billlistap");
		ListSelectedRowCollection rows = billList.getSelectedRows();
		
		if(rows.size() != 1) {
			String message;
			if( rows.size() > 1)
				message = ResManager.loadKDString("只能选择一行数据。", "PrivacyStatementSignPlugin_0", BOS_PORTAL_PLUGIN, new Object[] {});
			else
				message = ResManager.loadKDString("请选择要执行的数据。", "PrivacyStatementSignPlugin_1", BOS_PORTAL_PLUGIN, new Object[] {});
			
			throw new KDException(new ErrorCode("sys.perm.selectOneRowError", message));
		}

		ListSelectedRow row = rows.get(0);
		
		long id = (long)row.getPrimaryKeyValue();
		
		ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
		String entity = listShowParameter.getBillFormId();
		
		String entityName = FormMetadataCache.getFormConfig(entity).getEntityTypeId();
		return BusinessDataServiceHelper.loadSingle(id, entityName);
	}
	
	
	private void showForm() {
		DynamicObject dynamicObject;
		
		try {
			dynamicObject = selectOneRow();
		}catch(Exception e) {
			logger.info("selectOneRow", e);
			this.getView().showTipNotification(e.getMessage());
			return;
		}
		
		DynamicObject privacystmt = dynamicObject.getDynamicObject("privacystmt");
		String pkid = privacystmt.getString("id");
		// Loads the full privacy statement by id, because its content_tag and form are read from
		// this record.
		privacystmt = BusinessDataServiceHelper.loadSingle(pkid, "privacystatement");
		String content = privacystmt.getString("content_tag");
		DynamicObject formObject = privacystmt.getDynamicObject("form");
		// Defaults to an empty string so that formid.toString() below works when no business
		// object is set.
		Object formid = "";
		if(!ObjectUtils.isEmpty(formObject)) {
			formid = formObject.get("number");
		}
		
		DynamicObject user = dynamicObject.getDynamicObject("user");
		String userId = null;
		if(user != null)
			userId = user.getString("id");
		
		String isagree = dynamicObject.getString("isagree");
		
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("privacystmtsignpage");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		
		Map<String, String> data = new HashMap<>();
		data.put("pkid", pkid);
		data.put("content", content);
		data.put("formid", formid.toString());
		data.put("location", "searchPage");
		data.put("isagree", isagree);
		data.put("userid", userId);
		
		// All values go to the signing page as one JSON string under the "data" parameter.
		fsp.setCustomParam("data", SerializationUtils.toJsonString(data));
		
		getView().showForm(fsp);
	}
}
