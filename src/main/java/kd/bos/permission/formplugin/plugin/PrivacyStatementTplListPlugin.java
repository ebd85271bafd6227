/*
 * List plugin for privacy statement templates. When the list serves as the F7 picker
 * ("bos_listf7"), it shows only enabled records with status B or C. For users who are not admins,
 * opening the list is cancelled with a message.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PrivacyStatementTplListPlugin extends AbstractListPlugin {
	public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
	public static final String CONFIRM_CALLBACK = "confirm_callback";

	@Override
	public void setFilter(SetFilterEvent e) {
		String entityId = this.getView().getEntityId();
		
		// Outside the F7 picker the list is not filtered, so templates in every status are shown.
		if("bos_listf7".equals(entityId)) {
			List<QFilter> filters = e.getQFilters();
			QFilter statusFilter = new QFilter("status", "in", Arrays.asList("B","C"));
			QFilter enableFilter = new QFilter("enable", "=", "1");
			filters.add(statusFilter);
			filters.add(enableFilter);
		}
	}
	
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		boolean isAdmin = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
		// Cancelling here stops the form from opening and shows the admin-only message.
		if(!isAdmin) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("仅管理员可使用此功能。", "PrivacyStatementTplListPlugin_0", BOS_PORTAL_PLUGIN, new Object[] {}));
			return;
		}
	}

}
