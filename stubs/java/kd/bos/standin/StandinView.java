// The host stand-in's view of an open form: builds its plug-ins, model and controls from the view file,
// fires the platform's open sequence and events, and prints what the user would see.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class StandinView implements IFormView {
    private final ViewMeta meta;
    private final FormShowParameter parameter;
    private final StandinView parent;
    private final StandinModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private Object returnData;
    private boolean closed;

    StandinView(FormShowParameter parameter, StandinView parent) {
        this.parameter = parameter;
        this.parent = parent;
        this.meta = new ViewMeta(parameter.getFormId());
        this.model = new StandinModel(this, meta);
    }

    /** The open sequence: plug-ins made and given the view, initialize, registerListener, new data. */
    void open() {
        Out.print(this, "open" + (parameter.getOpenStyle().getShowType() == null ? "" : " " + parameter.getOpenStyle().getShowType())
                + (parameter.getCustomParams().isEmpty() ? "" : " " + Out.json(parameter.getCustomParams()))
                + (meta.exists ? "" : " (no view file: no plug-ins)"));
        for (String cls : meta.plugins) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + cls + " of " + meta.formId, e);
            }
        }
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        model.createNewData();
        fire(p -> p.afterCreateNewData(new EventObject(model)));
    }

    private void fire(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public StandinView getParent() {
        return parent;
    }

    public boolean isClosed() {
        return closed;
    }

    public Object getReturnData() {
        return returnData;
    }

    @Override
    public StandinModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key.toLowerCase(Locale.ROOT), k -> {
            try {
                Control c = (Control) Class.forName(meta.controls.getOrDefault(k, Control.class.getName()))
                        .getDeclaredConstructor().newInstance();
                c.setKey(k);
                c.setView(this);
                return c;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("control " + k + " of " + meta.formId, e);
            }
        });
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        Out.print(this, "returns " + Out.json(data));
    }

    /** Closes the form once; the parent's plug-in named by the close callback gets the returned data. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        Host.closed(this);
        Out.print(this, "closed");
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            for (AbstractFormPlugin p : new ArrayList<>(parent.plugins)) {
                if (p.getClass().getName().equals(callBack.getClassName())) {
                    p.closedCallBack(new ClosedCallBackEvent(parent, callBack.getActionId(), returnData));
                }
            }
        }
    }

    @Override
    public void updateView(String key) {
        // the client refresh shows nothing new: the values are printed at the end
    }

    @Override
    public void showForm(FormShowParameter p) {
        Host.open(p, this);
    }

    @Override
    public void showTipNotification(String message) {
        Out.print(this, "tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        Out.print(this, "error: " + message);
    }

    /** A toolbar item click: every plug-in hears it. */
    public void itemClick(String toolbar, String item) {
        ItemClickEvent e = new ItemClickEvent(getControl(toolbar), item, item);
        fire(p -> p.itemClick(e));
    }

    /**
     * Runs an operation: beforeDoOperation may cancel it; save and submit store the model's row; other
     * operations just succeed; afterDoOperation gets the result.
     */
    public OperationResult invokeOperation(String opKey) {
        String type = meta.operations.getOrDefault(opKey.toLowerCase(Locale.ROOT), opKey);
        FormOperate op = "donothing".equals(type) ? new Donothing(opKey) : new FormOperate(opKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            Out.print(this, "operation " + opKey + " cancelled");
            return result;
        }
        if ("save".equals(type) || "submit".equals(type)) {
            Store.save(model.getDataEntity());
        }
        result.setSuccess(true);
        Out.print(this, "operation " + opKey + " done");
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, opKey, result)));
        return result;
    }

    void firePropertyChanged(String key, Object old, Object now, int rowIndex) {
        PropertyChangedArgs e = new PropertyChangedArgs(() -> key, new ChangeData[] { new ChangeData(rowIndex, old, now) });
        fire(p -> p.propertyChanged(e));
    }

    void printModel() {
        Out.print(this, "model " + Out.json(model.getDataEntity()));
    }
}
