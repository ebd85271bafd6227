// The host stand-in's view of an open form: builds its plug-ins, model and controls from the view file,
// fires the platform's open sequence and events, and prints what the user would see.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.CloseCallBack;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public class StandinView implements IFormView {
    private static int pages;
    protected final ViewMeta meta;
    private final FormShowParameter parameter;
    private final StandinView parent;
    private final String pageId;
    private final StandinModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, List<ItemClickListener>> itemListeners = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private ConfirmCallBackListener pendingConfirm;
    private String pendingConfirmValue;
    private final java.util.Set<String> hidden = new java.util.HashSet<>();
    private final java.util.Set<String> disabled = new java.util.HashSet<>();
    private String f7Field;
    private Object returnData;
    private final List<String> clientCallBacks = new ArrayList<>();
    private boolean closed;

    protected StandinView(ViewMeta meta, FormShowParameter parameter, StandinView parent) {
        this.meta = meta;
        this.parameter = parameter;
        this.parent = parent;
        if (parameter.getPageId() == null) {
            // a root page's id starts with "root", as the host's do (pages opened from it embed its id)
            parameter.setPageId((parent == null ? "root" : "page") + (++pages));
        }
        this.pageId = parameter.getPageId();
        if (parameter.getRootPageId() == null) {
            parameter.setRootPageId(parent == null ? pageId : parent.getFormShowParameter().getRootPageId());
        }
        if (parent != null && parameter.getParentPageId() == null) {
            parameter.setParentPageId(parent.getPageId());
            parameter.setParentFormId(parent.getFormShowParameter().getFormId());
        }
        this.model = new StandinModel(this, meta);
    }

    /** Page ids start anew with each run. */
    static void resetPages() {
        pages = 0;
    }

    /** How printed lines name this form. */
    public String label() {
        return parameter.getFormId();
    }

    /**
     * The open sequence: plug-ins made and given the view, initialize, registerListener, preOpenForm (which
     * may cancel the opening), loadCustomControlMetas (the controls plug-ins add are printed), getEntityType (the
     * properties of a new entity type become typed fields), new data or the stored row a bill is shown on, the
     * data bound. Returns false when cancelled.
     */
    protected boolean open() {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (parameter.getFormName() == null) {
            parameter.setFormName(meta.name);
        }
        Out.print(this, "open" + (parameter.getOpenStyle().getShowType() == null ? "" : " " + parameter.getOpenStyle().getShowType())
                + (parameter.getOpenStyle().getTargetKey() == null ? "" : " in " + parameter.getOpenStyle().getTargetKey() + " page " + pageId)
                + (pk == null ? "" : " " + parameter.getStatus())
                + (parameter.getOpenStyle().getCustParam() == null || parameter.getOpenStyle().getCustParam().isEmpty() ? ""
                        : " style " + Out.json(parameter.getOpenStyle().getCustParam()))
                + (parameter.getCustomParams().isEmpty() ? "" : " " + Out.json(parameter.getCustomParams()))
                + (pk == null ? "" : " pk " + pk) + (meta.exists ? "" : " (no view file: no plug-ins)"));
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
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter, parameter);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            Out.print(this, "not opened: " + pre.getCancelMessage());
            closed = true;
            return false;
        }
        kd.bos.form.StyleCss css = parameter.getOpenStyle().getInlineStyleCss();
        if (css != null) {
            Out.print(this, "size: " + (css.getWidth() == null ? "" : "width " + css.getWidth() + " ") + "height " + css.getHeight());
        }
        List<Map<String, Object>> customMetas = new ArrayList<>();
        LoadCustomControlMetasArgs custom = new LoadCustomControlMetasArgs(this, customMetas);
        fire(p -> p.loadCustomControlMetas(custom));
        customMetas.forEach(m -> Out.print(this, m.get("id") + " custom controls: " + Out.json(m.get("items"))));
        GetEntityTypeEventArgs entityType = new GetEntityTypeEventArgs(this, new MainEntityType(meta.entity));
        fire(p -> p.getEntityType(entityType));
        if (entityType.getNewEntityType() != null) {
            entityType.getNewEntityType().getSimpleProperties()
                    .forEach(prop -> meta.addField(String.valueOf(prop.get("name")), (String) prop.get("type"), prop.get("defValue")));
        }
        if (pk == null) {
            model.createNewData();
            fire(p -> p.afterCreateNewData(new EventObject(model)));
        } else {
            model.load(pk);
        }
        bindData();
        return true;
    }

    /** The data shown: subclasses load more (a list its rows); reference fields bind their values. */
    protected void bindData() {
        new ArrayList<>(controls.values()).forEach(c -> {
            if (c instanceof BasedataEdit && model.getDataEntity().get(c.getKey()) instanceof DynamicObject) {
                ((BasedataEdit) c).bindData((DynamicObject) model.getDataEntity().get(c.getKey()));
            }
        });
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
        new ArrayList<>(controls.values()).forEach(c -> {
            if (c instanceof kd.bos.form.chart.Chart) {
                ((kd.bos.form.chart.Chart) c).bindData(null);
            }
        });
    }

    /** The whole view shown again: the data is bound anew. */
    @Override
    public void updateView() {
        bindData();
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
        Out.print(this, "status " + status);
    }

    @Override
    public void cacheFormShowParameter() {
        // the stand-in keeps the show parameter itself: nothing to cache
    }

    /** The client proxy (actions sent to the client are printed), the page cache and the plug-ins. */
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return type.cast(pageCache);
        }
        if (type == kd.bos.form.plugin.FormViewPluginProxy.class) {
            return type.cast(new kd.bos.form.plugin.FormViewPluginProxy(plugins));
        }
        if (type == IClientViewProxy.class) {
            return type.cast(new kd.bos.mvc.form.ClientViewProxy(this));
        }
        throw new IllegalArgumentException("the stand-in view has no service " + type.getName());
    }

    /** A client callback: it comes back after the step that queued it. */
    @Override
    public void addClientCallBack(String name) {
        clientCallBacks.add(name);
    }

    /** The queued client callbacks come back, one after another; false when none was queued. */
    public boolean fireClientCallBacks() {
        if (clientCallBacks.isEmpty() || closed) {
            return false;
        }
        String name = clientCallBacks.remove(0);
        fire(p -> p.clientCallBack(new ClientCallBackEvent(this, name)));
        return true;
    }

    @Override
    public void showMessage(String message) {
        Out.print(this, "message: " + message);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> buttonNames) {
        showConfirm(message, options, listener);
    }

    protected void fire(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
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

    /**
     * The control of a key: the view file's class; for a key the view file does not name, the plug-ins hear
     * onGetControl first and may supply it. A form without a view file has no controls: null.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        String k = key.toLowerCase(Locale.ROOT);
        if ("none".equals(meta.controls.get(k))) {
            return null;
        }
        Control c = controls.get(k);
        if (c == null) {
            if (!meta.controls.containsKey(k)) {
                OnGetControlArgs e = new OnGetControlArgs(this, key);
                fire(p -> p.onGetControl(e));
                c = e.getControl();
            }
            c = c != null ? c : newControl(k);
            controls.put(k, c);
        }
        return (T) c;
    }

    private Control newControl(String k) {
        String cls = meta.controls.getOrDefault(k, defaultControl(k));
        if (cls == null) {
            return null;
        }
        try {
            Control c = (Control) Class.forName(cls).getDeclaredConstructor().newInstance();
            c.setKey(k);
            c.setView(this);
            if (c instanceof Tab) {
                ((Tab) c).setCurrentTab(meta.tabs.get(k));
            }
            return c;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("control " + k + " of " + meta.formId, e);
        }
    }

    @Override
    public void createControlIndex(List<Control> controlList) {
        controlList.forEach(c -> controls.put(c.getKey().toLowerCase(Locale.ROOT), c));
    }

    /** The class of a control the view file does not name; none when the form has no view file. */
    protected String defaultControl(String key) {
        return meta.exists ? Control.class.getName() : null;
    }

    @Override
    public Control getRootControl() {
        return getControl(meta.formId);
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
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return meta.entity;
    }

    @Override
    public StandinView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.view(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Host.view(pageId);
    }

    /**
     * The outermost form this one was opened from; an outermost form has none, unless it is a portal main page
     * (the old or new portal form), which is its own main view.
     */
    @Override
    public StandinView getMainView() {
        StandinView main = parent;
        while (main != null && main.parent != null) {
            main = main.parent;
        }
        String formId = parameter.getFormId();
        if (main == null && (kd.bos.servicehelper.portal.PortalMainFormServiceHelper.getOldPortalForm().equals(formId)
                || kd.bos.servicehelper.portal.PortalMainFormServiceHelper.getNewPortalForm().equals(formId))) {
            return this;
        }
        return main;
    }

    @Override
    public boolean existView(String pageId) {
        return Host.view(pageId) != null;
    }

    /** What is left to send to the client: the stand-in prints each action as it happens, so nothing. */
    @Override
    public List<Object> getActionResult() {
        return new ArrayList<>();
    }

    /** A custom client event on a control reaches the plug-ins. */
    public void customEvent(String key, String eventName, String args) {
        fire(p -> p.customEvent(new kd.bos.form.events.CustomEventArgs(getControl(key), key, eventName, args)));
    }

    /** The page becomes the current page of the tab it was opened into. */
    @Override
    public void activate() {
        Out.print(this, "activated");
        String target = parameter.getOpenStyle().getTargetKey();
        if (parent != null && target != null && parent.getControl(target) instanceof Tab) {
            ((Tab) parent.getControl(target)).activeTab(pageId);
        }
    }

    @Override
    public void sendFormAction(IFormView view) {
        // what a view does is printed as it happens: nothing is left to send
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        Out.print(this, "returns " + Out.json(data));
    }

    /**
     * Closes the form once; the parent's plug-in named by the close callback gets the returned data, and an
     * F7 list's selection fills the field it was opened for.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        fire(p -> p.beforeClosed(new BeforeClosedEvent(this)));
        closed = true;
        Host.closed(this);
        Out.print(this, "closed");
        Host.embedded(this).forEach(StandinView::close);
        if (parent == null) {
            return;
        }
        if (f7Field != null && returnData instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) returnData).isEmpty()) {
            parent.getModel().setValue(f7Field, ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue());
        }
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null) {
            parent.fire(p -> {
                if (p.getClass().getName().equals(callBack.getClassName())) {
                    p.closedCallBack(new ClosedCallBackEvent(parent, callBack.getActionId(), returnData));
                }
            });
        }
    }

    @Override
    public void updateView(String key) {
        // the client refresh shows nothing new: the values are printed at the end
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Out.print(this, key + " metadata: " + Out.json(metadata));
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        mark(hidden, !visible, keys);
        if (keys.length > 0) {
            Out.print(this, (visible ? "shown: " : "hidden: ") + String.join(", ", keys));
        }
    }

    /** The host keeps one enabled state per key: a disabled control takes no clicks (see Host). */
    @Override
    public void setEnable(Boolean enable, String... keys) {
        mark(disabled, !enable, keys);
        Out.print(this, (enable ? "enabled: " : "disabled: ") + String.join(", ", keys));
    }

    /** A child form opens; one opened into a tab container becomes that tab's current page. */
    @Override
    public void showForm(FormShowParameter p) {
        StandinView child = Host.open(p, this);
        String target = p.getOpenStyle().getTargetKey();
        if (child != null && target != null && p.getOpenStyle().getShowType() == ShowType.NewTabPage) {
            ((Tab) getControl(target)).setCurrentTab(child.getPageId());
        }
    }

    @Override
    public void showTipNotification(String message) {
        Out.print(this, "tip: " + message);
    }

    @Override
    public void showTipNotification(String message, Integer milliseconds) {
        showTipNotification(message);
    }

    /** A field's tip is printed; a successful one clears it. */
    @Override
    public void showFieldTip(FieldTip fieldTip) {
        Out.print(this, "field tip " + fieldTip.getFieldKey() + (fieldTip.isSuccess() ? " cleared" : ": " + fieldTip.getTip()));
    }

    @Override
    public void showErrorNotification(String message) {
        Out.print(this, "error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Out.print(this, "success: " + message);
    }

    /** Keys are held in lower case, as the host matches them. */
    private static void mark(java.util.Set<String> keySet, boolean add, String... keys) {
        for (String key : keys) {
            if (add) {
                keySet.add(key.toLowerCase(Locale.ROOT));
            } else {
                keySet.remove(key.toLowerCase(Locale.ROOT));
            }
        }
    }

    /** Whether a plug-in hid the control. */
    public boolean isHidden(String key) {
        return hidden.contains(key.toLowerCase(Locale.ROOT));
    }

    /** Whether a plug-in disabled the control. */
    public boolean isDisabled(String key) {
        return disabled.contains(key.toLowerCase(Locale.ROOT));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        Out.print(this, "confirm (" + options + "): " + message);
    }

    /** A confirm whose answer carries a value of the caller's. */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> buttonNames, String customValue) {
        showConfirm(message, options, listener);
        pendingConfirmValue = customValue;
    }

    @Override
    public void showLoading(kd.bos.dataentity.entity.LocaleString text, int delay) {
        Out.print(this, "loading shown");
    }

    @Override
    public void hideLoading() {
        Out.print(this, "loading hidden");
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        Out.print(this, "client command " + command + " " + Out.json(args));
    }

    /** The confirm waits for the runner's confirm step. */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        pendingConfirmValue = null;
        pendingConfirm = listener;
        Out.print(this, "confirm (" + options + "): " + message);
    }

    /** The user answers the confirm: the plug-in that asked hears it. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        if (listener == null) {
            throw new IllegalStateException("no confirm is open on " + label());
        }
        pendingConfirm = null;
        fire(p -> {
            if (p.getClass().getName().equals(listener.getClassName())) {
                p.confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result, pendingConfirmValue));
            }
        });
    }

    @Override
    public void download(String url) {
        Out.print(this, "download: " + url);
    }

    @Override
    public void openUrl(String url) {
        Out.print(this, "open url: " + url);
    }

    public void addItemClickListener(String toolbar, ItemClickListener plugin) {
        List<ItemClickListener> listeners = itemListeners.computeIfAbsent(toolbar.toLowerCase(Locale.ROOT), k -> new ArrayList<>());
        if (!listeners.contains(plugin)) {
            listeners.add(plugin);
        }
    }

    /**
     * A toolbar item click: the toolbar's listeners hear beforeItemClick (which may cancel) and itemClick, then
     * the item's operation (view file item line) runs.
     */
    public void itemClick(String toolbar, String item) {
        List<ItemClickListener> listeners = new ArrayList<>(itemListeners.getOrDefault(toolbar.toLowerCase(Locale.ROOT), List.of()));
        String op = meta.items.get(item.toLowerCase(Locale.ROOT));
        BeforeItemClickEvent before = new BeforeItemClickEvent(getControl(toolbar), item, op);
        listeners.forEach(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent e = new ItemClickEvent(getControl(toolbar), item, op);
        listeners.forEach(p -> p.itemClick(e));
        if (op != null && !closed) {
            invokeOperation(op);
        }
    }

    /**
     * Runs an operation: beforeDoOperation may cancel it; save and submit run the operation's validators on
     * the operation's rows and store those without errors; saveandnew saves and starts a new row; other
     * operations act as their type says or just succeed; afterDoOperation gets the result.
     */
    public OperationResult invokeOperation(String opKey) {
        String type = meta.operations.getOrDefault(opKey.toLowerCase(Locale.ROOT), opKey);
        FormOperate op = "donothing".equals(type) ? new Donothing(opKey)
                : "saveandnew".equals(type) ? new SaveAndNew(opKey) : new FormOperate(opKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            Out.print(this, "operation " + opKey + " cancelled");
            return result;
        }
        result.setSuccess(execute(opKey, type));
        Out.print(this, "operation " + opKey + (result.isSuccess() ? " done" : " failed"));
        if (result.isSuccess() && "saveandnew".equals(type)) {
            model.createNewData();
            fire(p -> p.afterCreateNewData(new EventObject(model)));
            bindData();
        }
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, opKey, result)));
        return result;
    }

    /** The operation's own work; true when it succeeded. Refresh loads the stored row again and binds it. */
    protected boolean execute(String opKey, String type) {
        if ("refresh".equals(type) && Store.byId(meta.entity, model.getDataEntity().getPkValue()) != null) {
            model.load(model.getDataEntity().getPkValue());
            bindData();
            return true;
        }
        if (meta.parameters != null && "save".equals(type)) {
            Store.settings(meta.parameters).putAll(model.getDataEntity().values());
            Out.print(this, "parameters saved: " + Out.json(model.getDataEntity()));
            return true;
        }
        if (type.startsWith("save") || "submit".equals(type)) {
            return validateAndSave(opKey, List.of(model.getDataEntity()));
        }
        return true;
    }

    /** A blank must-input field and the operation's validators refuse a row; the rows without errors are stored. */
    protected boolean validateAndSave(String opKey, List<DynamicObject> rows) {
        ExtendedDataEntity[] entities = rows.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        List<ExtendedDataEntity> failed = new ArrayList<>();
        for (ExtendedDataEntity e : entities) {
            controls.values().stream().filter(c -> c instanceof FieldEdit && ((FieldEdit) c).isMustInput()
                    && org.apache.commons.lang3.StringUtils.isBlank(e.getDataEntity().getString(c.getKey()))).forEach(c -> {
                        failed.add(e);
                        Out.print(this, "error: field " + c.getKey() + " is required");
                    });
        }
        for (String cls : meta.validators.getOrDefault(opKey.toLowerCase(Locale.ROOT), List.of())) {
            try {
                AbstractValidator validator = (AbstractValidator) Class.forName(cls).getDeclaredConstructor().newInstance();
                validator.setDataEntities(entities);
                validator.validate();
                validator.getErrors().forEach((entity, messages) -> {
                    failed.add(entity);
                    messages.forEach(m -> Out.print(this, "error: " + m));
                });
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("validator " + cls, e);
            }
        }
        Arrays.stream(entities).filter(e -> !failed.contains(e)).forEach(e -> Store.save(e.getDataEntity()));
        return failed.isEmpty();
    }

    /**
     * The user opens a reference field's F7 list: the field's listeners may change it first; the pick fills
     * the field when the list closes.
     */
    public void f7(String field) {
        String entity = meta.refEntity(field);
        if (entity == null) {
            throw new IllegalArgumentException("field " + field + " of " + meta.formId + " is no reference");
        }
        ListShowParameter list = ShowFormHelper.createShowListForm(entity, false);
        BasedataProp prop = meta.fieldTypes.get(field.toLowerCase(Locale.ROOT)).startsWith("org:") ? new OrgProp(field) : new BasedataProp(field);
        Control control = getControl(field);
        if (control instanceof BasedataEdit) {
            if (((BasedataEdit) control).getQFilter() != null) {
                list.getListFilterParameter().getQFilters().add(((BasedataEdit) control).getQFilter());
            }
            ((BasedataEdit) control).fireBeforeF7Select(new BeforeF7SelectEvent(control, prop, list));
        }
        StandinView child = Host.open(list, this);
        if (child != null) {
            child.f7Field = field;
        }
    }

    void fireBeforePropertyChanged(DynamicObject row, String key, Object old, Object now, int rowIndex) {
        PropertyChangedArgs e = new PropertyChangedArgs(new DynamicProperty(key), new ChangeData[] { new ChangeData(row, rowIndex, old, now) });
        fire(p -> p.beforePropertyChanged(e));
    }

    void firePropertyChanged(DynamicObject row, String key, Object old, Object now, int rowIndex) {
        PropertyChangedArgs e = new PropertyChangedArgs(new DynamicProperty(key), new ChangeData[] { new ChangeData(row, rowIndex, old, now) });
        fire(p -> p.propertyChanged(e));
        Control control = controls.get(key.toLowerCase(Locale.ROOT));
        if (control instanceof BasedataEdit && now instanceof DynamicObject) {
            ((BasedataEdit) control).bindData((DynamicObject) now);
        }
    }

    protected void printModel() {
        if (!model.getDataEntity().values().isEmpty()) {
            Out.print(this, "model " + Out.json(model.getDataEntity()));
        }
    }
}
