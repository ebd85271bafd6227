/*
 * Shows a dialog where the user picks which message-center card types to display and a colour for
 * each. The options come from the message center service for the current user and are cached as
 * JSON in the page cache, so every later form hook works from the same list. For each option, the
 * code registers a boolean property and a combo property on a cloned entity type. It also adds a
 * checkbox and a combo to two flex panels and builds FieldEdit controls bound to those keys. New
 * data is preselected from the caller's selectMsgType parameter, a label tracks how many options
 * are checked, and the OK button returns the checked types with their colours to the parent.
 */
package kd.bos.portal.pluginnew;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.workflow.message.api.IMessageCenterService;

import org.apache.commons.lang3.StringUtils;

public class MessageCenterCardConfigPlugin extends AbstractFormPlugin {
    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    private static Log logger = LogFactory.getLog(MessageCenterCardConfigPlugin.class);
    private static final String BTN_OK = "button_ok";
    private static final String CHECKBOXFLEXPANELAP = "checkboxflexpanelap";
    private static final String COMBOFLEXPANELAP = "comboflexpanelap";
    private static final String CHECK_MSG = "check_msg_";
    private static final String CO_MSG = "co_msg_";
    private static final String SELECT_NUM = "selectNum";
    private static final String NODE_ID = "nodeId";
    private static final String NODE_COLOR = "nodeColor";
    /**
     * These hex colour strings are both the combo item values and the nodeColor values exchanged
     * with the caller. Orange fills in for a preselected node without a colour, and grey is the
     * default everywhere else.
     */
    private static final String ORANGLE = "#FF991C";
    private static final String RED = "#FB2323";
    private static final String GRAY = "#666666";

    /**
     * The id is lowercased with Locale.ENGLISH so the key does not depend on the server locale.
     * For example, prefix check_msg_ with id "AB1" gives "check_msg_ab1". The same key names the
     * entity property, the metadata field and the FieldEdit, so every builder must go through this
     * method.
     */
    private String getFieldKey(String prefix, String nodeId) {
        return prefix + nodeId.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Uses the cached JSON when the page cache holds it and otherwise asks the service. If
     * anything throws, such as unreadable JSON, the error is logged and the service is queried
     * directly.
     */
    private List<Map<String, Object>> loadMsgCenterCardOptionsFromCache() {
        try {
            IPageCache pageCache = getPageCache();
            if (pageCache != null) {
                List<Map<String, Object>> msgCenterCardOptions;
                String msgCenterCardOptionStr = pageCache.get("msgCenterCardOptions");
                if (msgCenterCardOptionStr == null) {
                    msgCenterCardOptions = getMsgCenterCardOptions();
                } else {
                    // The maps come back as parsed JSON, so callers read "id" through toString()
                    // rather than casting it.
                    msgCenterCardOptions = (List<Map<String, Object>>) SerializationUtils.fromJsonStringToList(msgCenterCardOptionStr, Map.class);
                }
                return msgCenterCardOptions;
            }
        } catch (Exception e) {
            logger.info("loadMsgCenterCardOptionsFromCache error", e);
        }
        return getMsgCenterCardOptions();
    }

    private List<Map<String, Object>> getMsgCenterCardOptions() {
        String userId = RequestContext.get().getCurrUserId() + "";
        IMessageCenterService messageCenterService = ((IMessageCenterService) ServiceFactory.getService(IMessageCenterService.class));
        List<Map<String, Object>> msgCenterCardOptions = messageCenterService.getMsgCenterCardType(userId + "");
        if (msgCenterCardOptions != null) {
            // Options with a blank or missing name are dropped before caching, so no field is ever
            // built without a caption.
            msgCenterCardOptions = msgCenterCardOptions.stream().filter(map -> StringUtils.isNotBlank((String) map.get("name"))).collect(Collectors.toList());
            IPageCache pageCache = getPageCache();
            if (pageCache != null) {
                // An empty filtered list is cached too, so the service is not asked again for this
                // page.
                pageCache.put("msgCenterCardOptions", SerializationUtils.toJsonString(msgCenterCardOptions));
            }
            return msgCenterCardOptions;
        }
        // A null answer from the service is not cached, so the next call queries the service
        // again.
        logger.info("loadMsgCenterCardOptions is empty");
        return new ArrayList<>();
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // button_ok is the only registered click source, so click() does not check which control
        // fired.
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // Both panels are built from the same cached list, so each checkbox and its combo share an
        // option id.
        buildFlexPanel(CHECKBOXFLEXPANELAP, e.getItems());
        buildFlexPanel(COMBOFLEXPANELAP, e.getItems());
    }

    /**
     * Builds a throwaway FlexPanelAp with one field per option and keeps only the "items" part of
     * its generated control metadata. An entry {id: panelKey, items} is then added to the custom
     * metas, which places the dynamic fields under the existing panel with that key. Any other key
     * yields a panel with no items.
     */
    private void buildFlexPanel(String flexPanelKey, List<Map<String, Object>> items) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(flexPanelKey);
        List<Map<String, Object>> msgCenterCardOptions = loadMsgCenterCardOptionsFromCache();
        for (Map<String, Object> map : msgCenterCardOptions) {
            String id = map.get("id").toString();
            String name = (String) map.get("name");
            if (CHECKBOXFLEXPANELAP.equals(flexPanelKey)) {
                flexPanelAp.getItems().add(buildCheckBoxAp(id, name));
            } else if (COMBOFLEXPANELAP.equals(flexPanelKey)) {
                flexPanelAp.getItems().add(buildComboAp(id, name));
            }
        }
        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", flexPanelKey);
        mapHead.put("items",flexPanelAp.createControl().get("items"));
        items.add(mapHead);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        List<Map<String, Object>> msgCenterCardOptions = loadMsgCenterCardOptionsFromCache();
        if (msgCenterCardOptions != null && msgCenterCardOptions.size() > 0) {
            // The values of this map are maps holding nodeId and nodeColor, and its keys are not
            // used. The parameter may be absent, in which case nothing is preselected.
            Map<String, Map<String, String>> selectMsgType = (Map<String, Map<String, String>>) getView().getFormShowParameter().getCustomParam("selectMsgType");
            Set<String> msgTypeIds = msgCenterCardOptions.stream().map(optionMap -> optionMap.get("id").toString()).collect(Collectors.toSet());
            Map<String, String> nodeMap = getSelectMsgIdAndColor(msgTypeIds, selectMsgType);
            for (Map<String, Object> map : msgCenterCardOptions) {
                String nodeId = map.get("id").toString();
                String color = nodeMap.get(nodeId);
                // An option the caller had selected is checked and given its colour. Any other
                // option only has its combo set to grey.
                if (color != null) {
                    this.getModel().setValue(getFieldKey(CHECK_MSG, nodeId), true);
                    this.getModel().setValue(getFieldKey(CO_MSG, nodeId), color);
                } else {
                    this.getModel().setValue(getFieldKey(CO_MSG, nodeId), GRAY);
                }
            }
            // This runs after the loop, so the label and the cached count equal the number of
            // preselected options, for example "2" when two of five are preselected.
            updateLabelNum(nodeMap.size() + "");
        } else {
            getView().showTipNotification(ResManager.loadKDString("当前用户无可用的消息中心卡片服务。",
                    "MessageCenterCardConfigPlugin_0",  "bos-portal-plugin", new Object[0]));
        }
    }

    /**
     * 根据选中节点信息获取可用节点的id与颜色，未设置颜色时默认为橙色
     */
    private Map<String, String> getSelectMsgIdAndColor(Set<String> msgTypeIds, Map<String, Map<String, String>> selectMsgType) {
        // Entries whose nodeId is not among the available options are ignored. If the same nodeId
        // appears twice, the entry visited last wins. For example, {nodeId:"a"} with no colour
        // maps "a" to "#FF991C".
        Map<String, String> nodeMap = new HashMap<>();
        if (selectMsgType == null || msgTypeIds == null) {
            return nodeMap;
        }
        selectMsgType.values().forEach(msgType -> {
            // 记录节点颜色
            String nodeId = msgType.get(NODE_ID);
            if (msgTypeIds.contains(nodeId)) {
                String nodeColor = msgType.get(NODE_COLOR);
                if (nodeColor == null) {
                    nodeColor = ORANGLE;
                }
                nodeMap.put(nodeId, nodeColor);
            }
        });
        return nodeMap;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        List<Map<String, Object>> msgCenterCardOptions = loadMsgCenterCardOptionsFromCache();
        if (msgCenterCardOptions == null) {
            return;
        }
        List<Map<String, String>> returnData = new ArrayList<>();
        for (Map<String, Object> map : msgCenterCardOptions) {
            String id = map.get("id").toString();
            Object isCheck = this.getModel().getValue(getFieldKey(CHECK_MSG, id));
            // Compares by string so that either a Boolean true or the text "true" counts as
            // checked.
            if (isCheck != null && "true".equals(isCheck.toString())) {
                Map<String, String> returnMap = new HashMap<>();
                String name = (String) map.get("name");
                // This relies on the combo holding a value, which its mandatory flag and grey
                // default provide.
                String color = this.getModel().getValue(getFieldKey(CO_MSG, id)).toString();
                // The nodeId and nodeColor keys match what afterCreateNewData reads from
                // selectMsgType, so the returned list can be passed back in when the dialog is
                // reopened.
                returnMap.put("cardType", "bos_card_msgcenter");
                returnMap.put("nodeId", id);
                returnMap.put("nodeText", name);
                returnMap.put("nodeColor", color);
                returnData.add(returnMap);
            }
        }
        // The list may be empty when nothing is checked. The view is closed after the data is
        // handed to the parent.
        getView().returnDataToParent(returnData);
        getView().close();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only checkbox fields affect the count, and colour changes are ignored.
        if (name.startsWith(CHECK_MSG)) {
            Object isCheck = this.getModel().getValue(name);
            if (isCheck == null) {
                return;
            }
            int num = 0;
            // The running count lives in the page cache as a string so it persists between
            // requests. For example, a cached "2" followed by unchecking one box gives "1".
            String selectNum = getPageCache().get(SELECT_NUM);
            if (selectNum != null) {
                num = Integer.parseInt(selectNum);
            }
            if ("true".equals(isCheck.toString())) {
                num += 1;
            } else {
                num -= 1;
            }
            updateLabelNum(num + "");
        }
    }

    /**
     * 更新选中数量
     */
    private void updateLabelNum(String num) {
        // Updates the visible label and the cached count together, so propertyChanged always
        // continues from the value shown.
        Label label = (Label) getView().getControl("numlabelap");
        label.setText(num);
        getPageCache().put(SELECT_NUM, num);
    }

    /**
     * The key and id both use the generated key so the checkbox binds to the BooleanProp of the
     * same name. Firing update events is what makes a toggle reach propertyChanged and update the
     * count.
     */
    private FieldAp buildCheckBoxAp(String id, String name) {
        String key = getFieldKey(CHECK_MSG, id);
        FieldAp fieldAp = new FieldAp();
        fieldAp.setFontSize(14);
        fieldAp.setKey(key);
        fieldAp.setId(key);
        fieldAp.setName(new LocaleString(name));
        fieldAp.setHeight(new LocaleString("18px"));
        fieldAp.setWidth(new LocaleString("108px"));
        fieldAp.setFireUpdEvt(true);
        Margin margin = new Margin();
        margin.setTop("13px");
        margin.setBottom("13px");
        Style style = new Style();
        style.setMargin(margin);
        fieldAp.setStyle(style);
        CheckBoxField checkBoxField = new CheckBoxField();
        checkBoxField.setKey(key);
        checkBoxField.setId(key);
        checkBoxField.setName(new LocaleString(name));
        checkBoxField.setDefValue(true);
        checkBoxField.setShowStyle(2);
        fieldAp.setField(checkBoxField);
        return fieldAp;
    }

    /**
     * The combo shows no title because the checkbox beside it already carries the name. It
     * disallows an empty value, is mandatory, and defaults to grey, matching the ComboProp
     * default.
     */
    private FieldAp buildComboAp(String id, String name) {
        String key = getFieldKey(CO_MSG, id);
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey(key);
        fieldAp.setId(key);
        fieldAp.setName(new LocaleString(name));
        fieldAp.setFireUpdEvt(true);
        fieldAp.setShowTitle(false);
        fieldAp.setFieldStyle(2);
        fieldAp.setHeight(new LocaleString("28px"));
        fieldAp.setWidth(new LocaleString("200px"));
        fieldAp.setComboShowStyle(2);
        Margin margin = new Margin();
        margin.setTop("8px");
        margin.setBottom("8px");
        Style style = new Style();
        style.setMargin(margin);
        fieldAp.setStyle(style);
        ComboField comboField = new ComboField();
        comboField.setKey(key);
        comboField.setId(key);
        comboField.setEnableNull(false);
        comboField.setMustInput(true);
        comboField.setItems(getComboItems());
        comboField.setDefValue(GRAY);
        fieldAp.setField(comboField);
        return fieldAp;
    }

    /**
     * Returns three fixed items in the order grey, red, orange. Each item's value is the hex
     * string stored in the co_msg_ fields.
     */
    private List<ComboItem> getComboItems() {
        List<ComboItem> comboItemList = new ArrayList<>(3);

        // 深灰色
        ComboItem grayComboItem = new ComboItem(1, new LocaleString(ResManager.loadKDString("深灰（统计类数字）",
                "MessageCenterCardConfigPlugin_1",  "bos-portal-plugin", new Object[0])), GRAY);
        grayComboItem.setImageKey("/images/pc/other/Dark grey.png");
        comboItemList.add(grayComboItem);

        // 红色
        ComboItem redComboItem = new ComboItem(2,
                new LocaleString(ResManager.loadKDString("红色（重要警示）",
                        "MessageCenterCardConfigPlugin_2",  "bos-portal-plugin", new Object[0])), RED);
        redComboItem.setImageKey("/images/pc/other/Red.png");
        comboItemList.add(redComboItem);

        // 橙色
        ComboItem orangleComboItem = new ComboItem(3,
                new LocaleString(ResManager.loadKDString("橙色（需要重点强调的数字或金额）",
                        "MessageCenterCardConfigPlugin_3",  "bos-portal-plugin", new Object[0])), ORANGLE);
        orangleComboItem.setImageKey("/images/pc/other/orange.png");
        comboItemList.add(orangleComboItem);
        return comboItemList;
    }

    /**
     * The dynamic properties are registered on a clone so the shared original entity type is not
     * changed. If cloning fails, the error is logged and the original type stays in use without
     * the dynamic properties.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        try {
            MainEntityType newMainType = (MainEntityType) oldMainType.clone();
            buildFieldProp(newMainType);
            e.setNewEntityType(newMainType);
        } catch (CloneNotSupportedException ex) {
            logger.info("MessageCenterCardConfigPlugin--getEntityType:" + ex.getMessage());
        }
    }

    /**
     * For each option, registers one BooleanProp and one ComboProp whose names match the keys of
     * the fields built in loadCustomControlMetas. Both are marked dbIgnore, so their values are
     * never stored in the database.
     */
    private void buildFieldProp(MainEntityType newMainEntityType) {
        List<Map<String, Object>> msgCenterCardOptions = loadMsgCenterCardOptionsFromCache();
        if (msgCenterCardOptions == null) {
            return;
        }
        for (Map<String, Object> map : msgCenterCardOptions) {
            String id = map.get("id").toString();
            String name = (String) map.get("name");
            BooleanProp langProp = new BooleanProp();
            langProp.setName(getFieldKey(CHECK_MSG, id));
            langProp.setDisplayName(new LocaleString(name));
            langProp.setDbIgnore(true);
            langProp.setAlias("");
            langProp.setDefValue(false);
            newMainEntityType.registerSimpleProperty(langProp);
            ComboProp comboProp = new ComboProp();
            comboProp.setName(getFieldKey(CO_MSG, id));
            comboProp.setDisplayName(new LocaleString(name));
            comboProp.setDbIgnore(true);
            comboProp.setAlias("");
            comboProp.setDefValue(GRAY);
            newMainEntityType.registerSimpleProperty(comboProp);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // The dynamic field keys have no static control, so a FieldEdit bound to the same-named
        // field is supplied when the view asks for one.
        if (e.getKey().startsWith(CO_MSG) || e.getKey().startsWith(CHECK_MSG)) {
            FieldEdit textEdit = new FieldEdit();
            textEdit.setKey(e.getKey());
            textEdit.setFieldKey(e.getKey());
            textEdit.setView(getView());
            e.setControl(textEdit);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Registers edits for both panels before binding so the model values set later have
        // controls to show in.
        buildEdit(CHECKBOXFLEXPANELAP, CHECK_MSG);
        buildEdit(COMBOFLEXPANELAP, CO_MSG);
    }

    private void buildEdit(String panelKey, String fieldKeyPrefix) {
        List<Map<String, Object>> msgCenterCardOptions = loadMsgCenterCardOptionsFromCache();
        if (msgCenterCardOptions == null) {
            return;
        }
        // The panel must exist on the form as a Container, since the cast and getItems() depend on
        // it.
        Container container = (Container) getView().getControl(panelKey);
        List<Control> items = container.getItems();
        for (Map<String, Object> map : msgCenterCardOptions) {
            String id = map.get("id").toString();
            String key = getFieldKey(fieldKeyPrefix, id);
            String name = (String) map.get("name");
            FieldEdit fieldEdit = new FieldEdit();
            fieldEdit.setKey(key);
            fieldEdit.setFieldKey(key);
            fieldEdit.setView(getView());
            fieldEdit.setCaption(new LocaleString(name));
            items.add(fieldEdit);
        }
        // Rebuilds the view's control index over the extended list so the new FieldEdits can be
        // found by key.
        getView().createControlIndex(items);
    }
}
