/*
 * Binds a help-content bill form to CustomHelpService, which is built once in initialize from the
 * form's view, model and page cache and then receives every lifecycle, field-change, operation and
 * F7 event, so this plugin keeps no state of its own. Field changes are routed by property name,
 * the application picker is filtered when listeners are registered, and both a normal data bind
 * and a copy rebind through the same service call.
 */
package kd.bos.portal.plugin.custom;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.plugin.custom.service.CustomHelpService;

public class CustomHelpPlugin extends AbstractBillPlugIn implements ItemClickListener, BeforeF7SelectListener {


	private static final String LINK_TYPE = "linktype";

	private static final String CONTROL_APPLICATION = "application";

	private static final String CONTROL_BUSOBJECT = "busobject";


	private static final String INTE_SYSLANG = "inte_syslang";

	/**
	 * Created in initialize, which runs before the other handlers here, so each of them assumes it
	 * is already set.
	 */
	private CustomHelpService customHelpService;

	@Override
	public void initialize() {
		this.customHelpService = new CustomHelpService(this.getView(), this.getModel(), this.getPageCache());
	}

	@Override
	public void registerListener(EventObject e) {

		// Routes the busobject picker's before-select event to this plugin's beforeF7Select, which
		// passes it straight on to the service.
		BasedataEdit control = (BasedataEdit)this.getControl(CONTROL_BUSOBJECT);
		control.addBeforeF7SelectListener(this);

		// 业务应用过滤
		BasedataEdit basedataEdit = (BasedataEdit)this.getControl("application");
		// The application picker only offers records whose masterid is null or a single space.
		QFilter qf = new QFilter("masterid", "is null", null).or("masterid","=", " ");
		basedataEdit.setQFilter(qf);

	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		this.customHelpService.beforeClosed(e);
	}

	@Override
	public void afterBindData(EventObject e) {
		this.customHelpService.bindData();
	}

	/**
	 * 复制
     */
	@Override
	public void afterCopyData(EventObject e) {
		// Copied data is rebound through the same path as freshly loaded data.
		this.customHelpService.bindData();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// Only the first row of the change set is read, so one value is handled per event.
		Object newValue = e.getChangeSet()[0].getNewValue();
		switch(name) {
		case LINK_TYPE: this.customHelpService.setLinkTypeValue(newValue);break;
		case CONTROL_APPLICATION:
			this.customHelpService.bizAppChange(newValue, true);
			break;
		case CONTROL_BUSOBJECT:
			this.customHelpService.bizObjChange(newValue);
			break;
		case INTE_SYSLANG:
			// A language change hands over both the old and the new value, each cast to String.
			this.customHelpService.langChange((String) e.getChangeSet()[0].getOldValue(),(String) newValue);
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Runs before every operation, with no check on the operation key.
		this.customHelpService.setRichTextToLongText(args);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		this.customHelpService.afterDoOperation(args);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		this.customHelpService.bizObjBeforeF7Select(event);
	}




}
