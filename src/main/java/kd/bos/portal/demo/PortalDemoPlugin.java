/*
 * Form plugin showing three ways to steer how pages appear. When new data is created, it opens a
 * URL and queues a `showSlideBill` action that hides the slide layer for this form. On the custom
 * event "afterShowSlideBill", it opens a URL whose query parameters set the display and then hides
 * the slide layer again. Before a form opens, if the parent page is still in the session, it opens
 * a URL in the parent and cancels the requested form.
 */
package kd.bos.portal.demo;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;

/**
 * 门户示例
 */
public class PortalDemoPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {

		// This runs each time the form creates new data, before the slide action is queued.
		getView().openUrl("http://203.0.113.10:8080/ierp/?formId=sys_login_config");

		//通过showSlideBill动作控制侧滑层
		IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        // The action carries this form's id and show false, so the client hides the slide layer
        // for this form.
        Map<String, Object> o1 = new HashMap<>(1);
        o1.put("formId", this.getView().getFormShowParameter().getFormId());
        o1.put("show", Boolean.FALSE);
        proxy.addAction("showSlideBill", o1);
		
	}
	
	
	@Override
	public void customEvent(CustomEventArgs e) {
		if ("afterShowSlideBill".equals(e.getKey())) {
			// 通过在URL上加参数来控制显示方式及大小
			 getView().openUrl("https://baidu.com?query=word&kd_showType=1&kd_title=浮窗的标题&kd_width=300&kd_height=500&kd_bottom=100&kd_right=200&kd_button=1&kd_closeMode=hide#ssss");

			//通过showSlideBill动作控制侧滑层
			IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
	        Map<String, Object> o1 = new HashMap<>(1);
	        o1.put("formId", this.getView().getFormShowParameter().getFormId());
	        o1.put("show", Boolean.FALSE);
	        proxy.addAction("showSlideBill", o1);
			
			
		}
	}
	

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}


	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		
		//可以通过FormShowParameter来获取要打开form的信息
		FormShowParameter source=(FormShowParameter) e.getSource();
		
		source.getPageId();
		
		//获取父页面的pageId
		String parent=source.getParentPageId();
		// `existView` guards the `getView` call; if the parent page is not in the session, the
		// form opens normally.
		boolean b=SessionManager.getCurrent().existView(parent);
		
		if(b) {
			//在父页面中打开url，并取消原表单的打开
			IFormView view=SessionManager.getCurrent().getView(parent);
			
			view.openUrl("https://www.baidu.com");
			
			// Cancelling stops the requested form, so only the URL in the parent is shown.
			e.setCancel(true);
			
		}
		
	}


}
