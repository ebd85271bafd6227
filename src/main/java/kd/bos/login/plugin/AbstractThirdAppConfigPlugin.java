/*
 * Drives a third-party application configuration form: it fills in the current host and the stored
 * plugin settings, builds web and mobile entry links through subclass hooks, and copies link
 * values to the client clipboard. Subclasses supply the app type key, the link format, the rule
 * that enables link creation and the id of the connection-check form. Lifecycle events flow
 * through initData, which restores plugin settings from bos_thirdapp_plugin. The save and edit
 * operations then drive VIEW/EDIT status changes and refresh the parent view. Plugin settings are
 * stored per app type in bos_thirdapp_plugin, separately from the form's own data.
 */
package kd.bos.login.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 第三方应用
 *
 */
public abstract class AbstractThirdAppConfigPlugin extends AbstractFormPlugin {

	private static Log logger = LogFactory.getLog(AbstractThirdAppConfigPlugin.class);

	private static final String CURRENTHOST = "host";
	private static final String CREATEURL = "createurl";

	private static final String BTNCREATEAPP = "btncreateapp";
	private static final String GETIPLABEL = "getiplabel";
	
	private static final String CARETAURLPANEL = "caretaurlpanel";
	
	/**
	 * Key used to find the single bos_thirdapp_plugin row for this app; reads and saves both
	 * filter on it.
	 */
	protected abstract Long getImType();
	
	/**
	 * Receives "webform" or "mobileform" and returns the link for that form; a blank result leaves
	 * the field untouched and hides the matching link panel.
	 */
	protected abstract String createUrl(String key);
	
	/**
	 * Decides whether the create-link controls are enabled and which font colour they get.
	 */
	protected abstract boolean createUrlEnable();
	
	/**
	 * A blank id makes the connection-check operation do nothing.
	 */
	protected abstract String getConfigDetecFormId();

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");
		// Registers click keys that only subclasses handle, such as "operationurl" and
		// btncreateapp, so a subclass click override receives them.
		this.addClickListeners(CREATEURL, CARETAURLPANEL, "operationurl", BTNCREATEAPP, GETIPLABEL, "copyweburlicon", "copymobileurlicon", "copyipicon");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		initData();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		// For ADDNEW, afterCreateNewData has already run initData, so it is skipped here to avoid
		// a second query and reset.
		if (status != OperationStatus.ADDNEW) {
			initData();
		}

		// 根据链接地址判断是否新建状态的时候显示
		String weburl = (String) getModel().getValue("weburl");
		String mobileurl = (String) getModel().getValue("mobileurl");
		if (StringUtils.isNotBlank(weburl) || StringUtils.isNotBlank(mobileurl)) {
			this.getView().setVisible(true, new String[] { "showurlflexpanel" });
			this.getView().setVisible(false, new String[] { "tipflexpanel" });

			// 只有链接地址和对应单据都存在时才显示链接面板
			DynamicObject webform = (DynamicObject) getModel().getValue("webform");
			DynamicObject mobileform = (DynamicObject) getModel().getValue("mobileform");
			// A URL whose source form was cleared still hides its panel, so a stale link is not
			// offered.
			this.getView().setVisible(StringUtils.isNotBlank(weburl) && webform != null, new String[] { "weburlpanel" });
			this.getView().setVisible(StringUtils.isNotBlank(mobileurl) && mobileform != null, new String[] { "mobileurlpanel" });
		}

		// set visible banding
		if (status == OperationStatus.VIEW) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "save" });
			this.getView().setVisible(Boolean.TRUE, new String[] { "edit", "connectdetec" });
		} else if (status == OperationStatus.EDIT || status == OperationStatus.ADDNEW) {
			this.getView().setVisible(Boolean.TRUE, new String[] { "save" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "edit", "connectdetec" });
		}
	}

	private void initData() {
		String domainUrl = UrlService.getDomainContextUrl();
		if (StringUtils.isNotBlank(domainUrl)) {
			domainUrl = RevProxyUtil.removeSlash(domainUrl);
		}
		this.getModel().setValue(CURRENTHOST, domainUrl);
		QFilter imtypeFilter = new QFilter("imtype", "=", this.getImType());
		// Read-only query; when no row exists the defaults "1" and an empty name are used, so the
		// plugin name stays hidden and optional.
		DynamicObject pluginData = QueryServiceHelper.queryOne("bos_thirdapp_plugin", "id, pluginconfig, pluginname", new QFilter[] { imtypeFilter });
		String pluginconfig = "1";
		String pluginName = "";
		if (pluginData != null) {
			pluginconfig = pluginData.getString("pluginconfig");
			pluginName = pluginData.getString("pluginname");
		}
		this.getModel().setValue("pluginconfig", pluginconfig);
		this.getModel().setValue("pluginname", pluginName);

		// Only the value "2" shows the plugin name and makes it required; propertyChanged applies
		// the same rule when the user changes it.
		boolean flag = "2".equals(pluginconfig);
		this.getView().setVisible(flag, new String[] { "pluginname" });
		TextEdit pluginname = (TextEdit) this.getControl("pluginname");
		pluginname.setMustInput(flag);
		// The values just written are defaults, not user edits, so the dirty flag is cleared to
		// avoid a spurious unsaved-changes prompt.
		this.getModel().setDataChanged(false);

		setCreateUrlEnableAndFcColor();
		// 调整插件标签的布局方向和边距
		setPluginLabelDirection("standardplugin");
		setPluginLabelDirection("customplugin");
	}

	
	/**
	 * Sends a partial control metadata patch: item.lDir "h" for a horizontal label and s.m.l
	 * "-8px" for the left margin.
	 */
	private void setPluginLabelDirection(String key) {
		Map<String, Object> metadataMap = new HashMap<String, Object>(16);
		Map<String, Object> map = new HashMap<String, Object>(16);
		map.put("lDir", "h");
		metadataMap.put("item", map);

		Map<String, Object> l = new HashMap<String, Object>(16);
		l.put("l", "-8px");
		Map<String, Object> s = new HashMap<String, Object>(16);
		s.put("m", l);
		metadataMap.put("s", s);
		this.getView().updateControlMetadata(key, metadataMap);
	}

	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		// Keys not listed here fall through silently; subclasses handle their own keys after
		// calling super.
		switch (key) {
			case CREATEURL :
				this.setUrlValue();
				break;
			case "copyweburlicon" :
				this.copyUrl("weburl");
				break;
			case "copymobileurlicon" :
				this.copyUrl("mobileurl");
				break;
			case "copyipicon" :
				this.copyUrl("trustedip");
				break;
		}
	}
	
	/**
	 * Opens the connection-check form modally with the current record id; its close is handled
	 * under the "connectDetec" action id in closedCallBack.
	 */
	private void showConnectDetec() {
		String formId = this.getConfigDetecFormId();
		if (StringUtils.isBlank(formId)) {
			return;
		}
		long pkValue = (Long) this.getModel().getValue("id");
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId(formId);
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCustomParam("pkValue", pkValue);
		fsp.setCloseCallBack(new CloseCallBack(this, "connectDetec"));
		this.getView().showForm(fsp);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		final String actionId = evt.getActionId();
		// A null return means the dialog closed without a result, so the parent is not refreshed.
		if ("connectDetec".equals(actionId)) {
			Object returnData = evt.getReturnData();
			if (returnData == null) {
				return;
			}
			IFormView parentView = this.getView().getParentView();
			if (parentView != null) {
				parentView.updateView();
				this.getView().sendFormAction(parentView);
			}
		}
	}

	/**
	 * Blank values send nothing to the client.
	 */
	private void copyUrl(String key) {
		String url = (String) this.getModel().getValue(key);
		if (StringUtils.isNotBlank(url)) {
			this.addCopyAction(url);
		}
	}
	/**
	 * Asks the client to copy the text locally through a "copyLocal" action tied to this page id.
	 */
	private void addCopyAction(String content) {
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		Map<String, String> data = new HashMap<>(16);
		data.put("content", content);

		Map<String, Object> params = new HashMap<>(16);
		params.put("pageId", this.getView().getPageId());
		params.put("data", data);

		proxy.addAction("copyLocal", params);
	}

	/**
	 * The isHidden argument becomes the tip's success flag; callers pass TRUE with empty text to
	 * clear an earlier error tip.
	 */
	private void showFieldTips(String field, String tips, boolean isHidden) {
		FieldTip fieldTip = new FieldTip();
		fieldTip.setFieldKey(field);
		fieldTip.setTip(tips);
		fieldTip.setSuccess(isHidden);
		this.getView().showFieldTip(fieldTip);
	}

	/**
	 * Without a host no link can be built, so the click does nothing.
	 */
	private void setUrlValue() {
		String host = (String) getModel().getValue("host");
		if (StringUtils.isBlank(host)) {
			return;
		}
		String webformUrl = this.createUrl("webform");
		if (StringUtils.isNotBlank(webformUrl)) {
			this.getModel().setValue("weburl", webformUrl);
			this.getView().setVisible(true, new String[] { "showurlflexpanel" });
			this.getView().setVisible(false, new String[] { "tipflexpanel" });
		}

		String mobileformUrl = this.createUrl("mobileform");
		if (StringUtils.isNotBlank(mobileformUrl)) {
			this.getModel().setValue("mobileurl", mobileformUrl);
			this.getView().setVisible(true, new String[] { "showurlflexpanel" });
			this.getView().setVisible(false, new String[] { "tipflexpanel" });
		}
		// Run for both forms even when a link is blank, so a panel from an earlier click is hidden
		// again.
		this.getView().setVisible(StringUtils.isNotBlank(webformUrl), new String[] { "weburlpanel" });
		this.getView().setVisible(StringUtils.isNotBlank(mobileformUrl), new String[] { "mobileurlpanel" });
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		OperationResult opResult = evt.getOperationResult();
		// A null result counts as success; only an explicit failure stops the follow-up actions.
		if (opResult != null && !opResult.isSuccess()) {
			return;
		}

		String itemkey = evt.getOperateKey();
		if ("save".equals(itemkey)) {
			this.savePluginConfig();
		} else if ("edit".equals(itemkey)) {
			this.getView().setStatus(OperationStatus.EDIT);
			this.getView().cacheFormShowParameter();
			this.getView().updateView();
		} else if ("connectdetec".equals(itemkey)) {
			this.showConnectDetec();
		}
	}

	/**
	 * Upserts the plugin settings row for this app type: loads it for update, creates it with
	 * imtype set when missing, copies the two form values, saves, then switches to VIEW and
	 * refreshes this view and the parent.
	 */
	private void savePluginConfig() {
		Long imType = this.getImType();
		QFilter imtypeFilter = new QFilter("imtype", "=", imType);
		DynamicObject pluginData = BusinessDataServiceHelper.loadSingle("bos_thirdapp_plugin", "id, pluginconfig, pluginname", new QFilter[] { imtypeFilter });
		if (pluginData == null) {
			DynamicObjectType dt = EntityMetadataCache.getDataEntityType("bos_thirdapp_plugin");
			pluginData = new DynamicObject(dt);
			pluginData.set("imtype", imType);
		}
		Object pluginconfig = this.getModel().getValue("pluginconfig");
		Object pluginname = this.getModel().getValue("pluginname");
		pluginData.set("pluginconfig", pluginconfig);
		pluginData.set("pluginname", pluginname);
		SaveServiceHelper.save(new DynamicObject[] { pluginData });
		this.getView().setStatus(OperationStatus.VIEW);
		this.getView().cacheFormShowParameter();
		this.getView().updateView();
		IFormView parentView = this.getView().getParentView();
		if (parentView != null) {
			parentView.updateView();
			this.getView().sendFormAction(parentView);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		if ("pluginconfig".equals(propertyName)) {
			ChangeData[] changeData = e.getChangeSet();
			// Only the first change entry is read, so the field is treated as a single-value
			// header field.
			Object newValue = changeData[0].getNewValue();
			boolean flag = "2".equals(newValue);
			this.getView().setVisible(flag, new String[] { "pluginname" });
			TextEdit pluginname = (TextEdit) this.getControl("pluginname");
			pluginname.setMustInput(flag);
		} else if(CURRENTHOST.equals(propertyName) || "webform".equals(propertyName) || "mobileform".equals(propertyName)) {
			this.setCreateUrlEnableAndFcColor();
			if (CURRENTHOST.equals(propertyName)) {
				String host = (String) getModel().getValue(CURRENTHOST);
				if (StringUtils.isBlank(host)) {
					this.showFieldTips(CURRENTHOST, ResManager.loadKDString("值不能为空","AbstractThirdAppConfigPlugin_0", "bos-portal-plugin", new Object[0]) ,Boolean.FALSE);
				} else {
					this.showFieldTips(CURRENTHOST, "" ,Boolean.TRUE);
				}
			}
		} else if ("appsecretencrypt".equals(propertyName)) {
			this.showEncryptSwitchWarning();
		}
	}
	protected void showEncryptSwitchWarning() {
		String message = ResManager.loadKDString("切换可能产生以下影响：通过直接查询数据库获取应用秘钥的二开插件可能无法正常工作；"
				+ " 当前应用的免登功能可能短暂失效。 建议在业务低峰期操作，如遇异常可随时切换恢复。","AbstractThirdAppConfigPlugin_1", "bos-portal-plugin", new Object[0]);
		this.getView().showMessage(message);
	}
	protected void setCreateUrlEnableAndFcColor() {
		boolean flag = this.createUrlEnable();
		this.getView().setEnable(flag, new String[] { CARETAURLPANEL, CREATEURL });
		Map<String, Object> colorData = new HashMap<>(16);
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		// Enabled colour only when creation is allowed and the form is editable; in VIEW the link
		// looks disabled even if its inputs are complete.
		if (flag && (status == OperationStatus.EDIT || status == OperationStatus.ADDNEW)) {
			colorData.put("fc", "#0E5FD8");
		} else {
			colorData.put("fc", "#B2B2B2");
		}
		this.getView().updateControlMetadata(CREATEURL, colorData);
	}
	
	/**
	 * Both Chinese locales map to "zh-CN"; every other language maps to "en-US".
	 */
	String getLangValue() {
		Lang lang = RequestContext.get().getLang();
		String langValue;
		if (lang == Lang.zh_CN || lang == Lang.zh_TW) {
			langValue = "zh-CN";
		} else {
			langValue = "en-US";
		}
		return langValue;
	}
	
	/**
	 * Resolves a bill form number to the key of the first item in its mobile metadata; a missing
	 * form, a form without bill metadata, or empty mobile metadata falls back to the given number.
	 */
	String getMobileForm(String formId) {
		try {
			String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
			FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
			// 判断是否有移动表单
			if (formMetadata == null) {
				return formId;
			}
			FormAp rootAp = formMetadata.getRootAp();
			if (!(rootAp instanceof BillFormAp)) {
				return formId;
			}
			FormMetadata mobMeta = ((BillFormAp) rootAp).getMobMeta();
			if (mobMeta == null || !CollectionUtils.isNotEmpty(mobMeta.getItems())) {
				return formId;
			}
			// 获取第一个移动表单id
			return ((ControlAp) mobMeta.getItems().get(0)).getKey();
		} catch (Exception e) {
			// Lookup errors are logged at info level and the original number is returned, so link
			// creation still proceeds.
			logger.info("getMobileForm error", e);
		}
		return formId;
	}
}
