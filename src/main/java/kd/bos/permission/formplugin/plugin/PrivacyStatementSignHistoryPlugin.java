/*
 * Shows one user's signing history for a privacy statement. The opening form passes a JSON filter
 * map as the custom parameter filterParams. It is copied into the page cache when the data is
 * created, and each filter event turns it into conditions on user, form or use scope, organization
 * and country. Chat events are cancelled.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.ChatEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.service.enums.UseScope;

import org.apache.commons.lang3.ObjectUtils;

public class PrivacyStatementSignHistoryPlugin extends AbstractListPlugin {
	
	private static final String KEY_MAINBAR = "tbmain";
	
	private static final String FILTER_PARAMS = "filterParams";

	public void chat(ChatEvent e) {
		// Stops the list's chat action for this page.
		e.setCancel(true);
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(KEY_MAINBAR);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		String filterMapStr = (String)this.getView().getFormShowParameter().getCustomParam(FILTER_PARAMS);
		// Keeps the parameter in the page cache so that later setFilter calls, such as after a
		// refresh, can still read it.
		this.getPageCache().put(FILTER_PARAMS, filterMapStr);
	}
	
	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> filters = e.getQFilters();
		addUserFilter(filters);
	}
	
	private void addUserFilter(List<QFilter> filters) {
		String filterMapStr = this.getPageCache().get(FILTER_PARAMS);
		// If the list was opened without filterParams, this plugin adds no filters at all.
		if(filterMapStr == null)
			return;
		
		@SuppressWarnings("unchecked")
		Map<String, Object> filterMap = (Map<String, Object>) SerializationUtils.fromJsonString(filterMapStr, Map.class);
		
		Object userId = filterMap.get("userId");
		Object form = filterMap.get("form");
		
		QFilter userFilter = new QFilter("user", "=", userId);
		filters.add(userFilter);
		QFilter formFilter;
		// An empty form means the statement applies to the whole scope, so only statements with
		// the ALL use scope are matched.
		if(ObjectUtils.isEmpty(form))
			formFilter = new QFilter("privacystmt.usescope", "=", UseScope.ALL.getType());
		else
			formFilter = new QFilter("privacystmt.form.number", "=", form);
		filters.add(formFilter);
		
		Object orgId = filterMap.get("orgId");
		if(orgId != null)
			filters.add(new QFilter("org.id", "=", orgId));
		Object countryId = filterMap.get("countryId");
		
		// A missing country becomes 0, which is the id used for statements with no country.
		if(countryId == null)
			countryId = 0L;
		
		filters.add(new QFilter("privacystmt.country", "=", countryId));
	}
	
	
}
