/*
 * Drives a default-password settings form that only super administrators may open, delegating data
 * loading, field changes, clicks, operation results and confirm dialogs to DefaultPwdService. The
 * service is built in initialize from the view, model and page cache and is given this plugin as a
 * click listener. The four eye controls, which switch a password field between plain and hidden
 * text, are registered here so their clicks reach textClick.
 */
package kd.bos.portal.plugin.pwd;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.cache.util.PermCommonUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 默认密码
 *
 */
public class DefaultPwdPlugin extends AbstractFormPlugin implements ClickListener {

	/**
	 * Set in initialize, before any of the handlers below uses it.
	 */
	private DefaultPwdService defaultPwdService;

	@Override
	public void initialize() {
		this.defaultPwdService = new DefaultPwdService(this.getView(), this.getModel(), this.getPageCache());
		this.defaultPwdService.addClickListener(this);
		this.addClickListeners(new String[] { "close_eye", "open_eye", "close_eye_confirm", "open_eye_confirm" });
	}

	@Override
	public void beforeBindData(EventObject e) {
		this.defaultPwdService.beforeBindData();
	}

	/**
	 * 加载默认密码设置界面
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		this.defaultPwdService.renderData();
	}

	/**
	 * 点击按钮时设置密码框明文或者隐藏
	 */
	@Override
	public void click(EventObject evt) {
		this.defaultPwdService.textClick(evt);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		this.defaultPwdService.afterDoOperation(args, this);
	}

	/**
	 * 表单加载之前进行页面权限判断：只允许超级管理员访问
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		String message = PermCommonUtil.validateOpenSuperUserPage();
		// A non-blank validation message cancels opening and is shown as the reason; a blank or
		// null message lets the form open.
		if (StringUtils.isNotBlank(message)) {
			e.setCancel(true);
			e.setCancelMessage(message);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		this.defaultPwdService.changeValue(e);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		this.defaultPwdService.confirmCallBack(event);
	}
}
