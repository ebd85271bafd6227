/*
 * Drives a portal card that shows how many workflow tasks of one type the current user has, and
 * opens the workflow task app when the count is clicked. initialize maps the configured wf_status
 * codes "1" to "4" to task types and sets the card's default localized title. refreshCard reads
 * wf_status and wf_status_name from the card configuration and shows the name. It shows the count
 * that IWorkflowService returns for the current user and that task type. A click on the count
 * label looks up the "wftask" app and opens it on the page named by the same task type.
 */
package kd.bos.portal.pluginnew;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.workflow.api.IWorkflowService;

public class WorkFlowCardPlugin extends GridCardPlugin {
	public static final String LBL_WF_STATUS = "label_wf_status";
	public static final String LBL_WF_NUM = "label_num";
	public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
	private static final String TOHANDLE = "toHandle";
	private static final String HANDLED = "handled";
	private static final String APPLYED = "applyed";
	private static final String TOAPPLY = "toApply";
	// configured wf_status value -> workflow task type
	private Map<String, String> mapTaskType = null;
	@Override
	public void initialize() {
		super.initialize();
		// The map is built once per plugin instance; the null check keeps later initialize calls
		// from rebuilding it.
		if (mapTaskType==null) {
			mapTaskType = new HashMap<>();
			mapTaskType.put("1", TOHANDLE);
			mapTaskType.put("2", HANDLED);
			mapTaskType.put("3", TOAPPLY);
			mapTaskType.put("4", APPLYED);
		}
		// These title fields come from the parent card plugin and are set from one locale string.
		lstrDefaultTitle = ResManager.getLocaleString("流程信息", "WorkFlowCardPlugin_0",
				BOS_PORTAL_PLUGIN);
		TITLE_DEFAULT = lstrDefaultTitle.getLocaleValue();
		TITLE_MAPENTRYSTR_DEFAULT = CardUtils.getMapEntryStrFromLocaleString(lstrDefaultTitle);
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// Both labels get click listeners, but click below only acts on the count label.
		final Label lab_num = (Label) this.getControl(WorkFlowCardPlugin.LBL_WF_STATUS);
		lab_num.addClickListener(this);
		final Label lab_fieldName = (Label) this.getControl(WorkFlowCardPlugin.LBL_WF_NUM);
		lab_fieldName.addClickListener(this);
	}
	
	@Override
	protected void refreshCard(Map<String, String> allConfigMap) {
		super.refreshCard(allConfigMap);
		final String statusNum = allConfigMap.get("wf_status");
		String statusName = allConfigMap.get("wf_status_name");
		final Label lblStatus = (Label) getControl(LBL_WF_STATUS);
		lblStatus.setText(statusName);
		final Label lblNum = (Label) getControl(LBL_WF_NUM);
		// A wf_status outside "1"–"4" gives a null task type, which is passed to the service
		// unchanged.
		String taskType = this.mapTaskType.get(statusNum);
		String userId = RequestContext.get().getUserId();
		Long taskCount = ((IWorkflowService)ServiceFactory.getService(IWorkflowService.class)).getTaskCountByType(userId,taskType);
		lblNum.setText(String.valueOf(taskCount));
	}
	
	@Override
	public void click(EventObject e) {
		super.click(e);
		
		// Starting from an empty key means a source that is not a Control matches no label and
		// does nothing.
		String key = "";
		Object source = e.getSource();
		if (source instanceof Control) {
			key = ((Control) source).getKey();
		}
		if (key.equals(WorkFlowCardPlugin.LBL_WF_NUM)) {
			this.showTaskForm();
		}
	}

	private void showTaskForm() {
		final String statusNum = (String)getAllConfigMap().get("wf_status");
		final String taskType = this.mapTaskType.get(statusNum);
		AppInfo app = AppMetadataCache.getAppInfo("wftask");
		// When the wftask app metadata is missing, the user is told the jump failed and nothing is
		// opened.
		if (app==null) {
			this.getView().showTipNotification(ResManager.loadKDString("跳转失败，请联系管理员","WorkFlowCardPlugin_1", BOS_PORTAL_PLUGIN , new Object[0]));
			return;
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("view", this.getView());
		map.put("appmainnumber", app.getHomeNum());
		map.put("appname", app.getName());
		// The page to open is the same task type used for the count, so the list shown matches the
		// number clicked.
		Map<String, Object> customParameters = new HashMap<String, Object>();
		customParameters.put("openPage", taskType);
		map.put("customparameters", customParameters);
		OpenPageUtils.openApp(app.getNumber(), null, map, this.getView());
	}
}
