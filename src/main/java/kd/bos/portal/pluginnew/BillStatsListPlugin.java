/*
 * Renders a portal card that shows several bill statistics side by side, each as a column with a
 * number, a unit and a title, and keeps them current. Item settings come from the inherited
 * getAllConfigMap, parsed by CardUtils.getDetailConfigMap into maps keyed by item index.
 * reFreshCards builds one node per item, shows a loading image and queues an async client callback
 * named "<index>_<flag>". clientCallBack then fetches the value through BillCountCardUtils in
 * updateCard and writes it into the "iconap<index>" label. State shared across requests lives in
 * the page cache: NODE_DATA, MAX_COUNT, nodeCount, and per-item "billCount_updateTime_<index>"
 * timestamps that drive the relative time label. In design mode, clicks open a config form whose
 * close callback adds or edits items, and delete icons remove items from both the cache and the
 * stored config.
 */
package kd.bos.portal.pluginnew;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.IconAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.portal.model.CardCountType;
import kd.bos.portal.model.CountErrorCode;
import kd.bos.portal.model.CountRst;
import kd.bos.portal.model.UnitEnum;
import kd.bos.portal.util.BillCountCardUtils;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.operation.RecordSaveFormServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Extends GridCardPlugin, which supplies getAllConfigMap, updateAllConfigMap, isDesignMode and the
 * default title fields that initialize overwrites.
 */
public class BillStatsListPlugin extends GridCardPlugin {

    public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

    /**
     * Key of the container that createNode adds each item's outer panel to and that deleteNode
     * removes it from.
     */
    public static final String CARDPANEL = "cardpanel";

    /**
     * Page cache key holding JSON that maps each item index string to its item config map.
     * reFreshCards rewrites it, click reads it, and deleteNode and closedCallBack edit it.
     */
    public static final String NODE_DATA = "nodeData";

    /**
     * Page cache key for the highest item index in use. New items from the config form take this
     * plus one, so a deleted item's control keys are not reused on the page.
     */
    public static final String MAX_COUNT = "maxCount";

    public static final String CENTER = "center";

    /**
     * Top margin of each item's outer panel. In design mode createNode resets it to 0px.
     */
    public static final String PX = "-30px";

    public static final String DFLEXPANEL = "dflexpanel";

    public static final String TITLEFLEXPANEL = "titleflexpanel";

    public static final String DLABEL = "dlabel";

    /**
     * Item map key for the app number that getAppNum checks first.
     */
    public static final String APPNUM = "appnum";
    public static final String INDEX = "index";

    /**
     * Item map key for an optional menu id; when present, openBillListPage uses that menu's
     * settings to open the list.
     */
    public static final String MENUID = "menuid";

    // 加载图标key的前缀
    public static final String IMAGE_LOADING_PREFIX = "imageloading";
    public static final String IMAGE_FRESH_PREFIX = "imagefresh";

    /**
     * Key of the refresh control. Clicking it clears every cached update time and forces every
     * item to fetch again.
     */
    public static final String KEY_REFRESHCOUNT = "refreshlistcount";

    // 前端回调是否刷新
    public static final String ISREFRESH = "isrefresh";

    /**
     * Animated image shown in each item while its value is being fetched.
     */
    public static final String IMAGE_FRESH_URL = "/images/pc/other/xtfw_loading_32_32.gif";

    private static Log logger = LogFactory.getLog(BillStatsListPlugin.class);

    /**
     * 每个统计单位key的前缀
     */
    public static final String KEY_UNIT_PREFIX = "unit_";

    /**
     * Replaces the inherited default title with this card's localized one, kept both as a plain
     * value and in the map-entry string form CardUtils uses for stored titles.
     */
    @Override
    public void initialize() {
        super.initialize();
        lstrDefaultTitle = ResManager.getLocaleString("卡片标题", "BillStatsListPlugin_6", BOS_PORTAL_PLUGIN);
        TITLE_DEFAULT = lstrDefaultTitle.getLocaleValue();
        TITLE_MAPENTRYSTR_DEFAULT = CardUtils.getMapEntryStrFromLocaleString(lstrDefaultTitle);
    }

    /**
     * A "refreshFromGridContainer" event re-queues value fetches for the existing controls. It
     * neither forces a refetch nor rebuilds nodes, so cached values may be served.
     */
    public void customEvent(CustomEventArgs e) {
        if ("refreshFromGridContainer".equals(e.getKey())) {
            Map<String, String> cardInfo = getAllConfigMap();
            reFreshCards(cardInfo, Boolean.FALSE, Boolean.FALSE);
        }
    }

    @Override
    protected void refreshCard(Map<String, String> cardInfo) {
        super.refreshCard(cardInfo);

        // 点击刷新时强制重新取数
        Object isFreshClick = this.getView().getFormShowParameter().getCustomParam("isFreshClick");
        if (isFreshClick != null && Boolean.parseBoolean(isFreshClick.toString())) {
            reFreshCards(cardInfo, Boolean.TRUE, Boolean.TRUE);
        } else {
            reFreshCards(cardInfo, Boolean.FALSE, Boolean.TRUE);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        if (isDesignMode() && key.startsWith("iconap")) {
            newButtonForClick(key, e);
            return;
        }
        if (key.startsWith("iconap") || key.startsWith("icon_del") || key.startsWith("addbtn")
                || "buttonap".equalsIgnoreCase(key) || "vectorap".equalsIgnoreCase(key) || key.startsWith("dflexpanel")
                || key.startsWith("dlabel") || key.startsWith(KEY_REFRESHCOUNT)) {
            newButtonForClick(key, e);
        }
    }

    private void newButtonForClick(String key, OnGetControlArgs e) {
        Button button = new Button();
        button.setKey(key);
        button.setView(this.getView());
        // The "vectorap" key gets a button but no click listener, so clicks on it are not routed
        // to click().
        if (!key.equalsIgnoreCase("vectorap")) {
            button.addClickListener(this);
        }
        e.setControl(button);
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        String key = "";
        Object source = e.getSource();
        if (source instanceof Control) {
            key = ((Control)source).getKey();
        }
        if (isDesignMode() && (key.startsWith("iconap") || key.startsWith("dlabel"))) {
            // "iconap" and "dlabel" both have six characters, so this one substring gives the
            // index for either prefix; e.g. "dlabel3" gives "3".
            String index = key.substring("iconap".length());
            showConfigForm(index);
            return;
        }
        if ("addbtn".equals(key)) {
            showConfigForm(null);
            return;
        }

        // 数字及绑定范围框统一支持跳转
        if (key.startsWith("dflexpanel")) {
            // For example "dflexpanel7" becomes "iconap7", so the whole item area opens the same
            // bill list as the number.
            String index = key.substring("dflexpanel".length());
            key = "iconap" + index;
        } else if (key.startsWith("dlabel")) {
            String index = key.substring("dlabel".length());
            key = "iconap" + index;
        }

        if (key.startsWith("iconap")) {
            // Item lookups use the string index keys that reFreshCards wrote into NODE_DATA.
            Object obj = this.getPageCache().get(NODE_DATA);
            Map<String, Map<String, String>> nodeData;
            if (obj == null) {
                nodeData = new HashMap<>(0);
            } else {
                nodeData = SerializationUtils.fromJsonString(obj.toString(), Map.class);
            }
            String index = key.substring("iconap".length());
            final Map<String, String> nodeInfo = nodeData.get(index);
            String appNum = getAppNum(nodeInfo);
            // Without an app number there is nothing to open, so only an error notification is
            // shown.
            if (StringUtils.isEmpty(appNum)) {
                this.getView()
                    .showErrorNotification(ResManager.loadKDString("当前卡片的应用ID为空，建议重新配置。",
                        "BillStatsListPlugin_1",
                        BOS_PORTAL_PLUGIN));
                return;
            }
            String entityNumber = nodeInfo.get("entityid");
            String schemaId = nodeInfo.get("filterschema");
            openBillListPage(appNum, entityNumber, schemaId, nodeInfo);
        } else if (key.startsWith("icon_del")) {
            this.deleteNode(key);
        }

        // The refresh key matches neither prefix above, so this runs only for the refresh control
        // itself.
        if (KEY_REFRESHCOUNT.equals(key)) {
            // After all "billCount_updateTime" entries are removed, refreshUpdateTime sees no
            // timestamps until updateCard writes new ones.
            Map<String, String> all = this.getPageCache().getAll();
            List<String> updateTimeKeys = all.keySet().stream()
                .filter(updateTimeKey -> updateTimeKey.startsWith("billCount_updateTime"))
                .collect(Collectors.toList());
            for (String updateTimeKey : updateTimeKeys) {
                this.getPageCache().remove(updateTimeKey);
            }
            // A null cardInfo makes reFreshCards read the config itself. TRUE forces a refetch,
            // and FALSE keeps the existing controls instead of building duplicates.
            reFreshCards(null, Boolean.TRUE, Boolean.FALSE);
        }

    }

    /**
     * Falls back in order: the item's own appnum, then the app number looked up from its appid,
     * then the app id of this form's show parameter.
     */
    private String getAppNum(Map<String, String> nodeInfo) {
        String appNum = nodeInfo.get(APPNUM);
        if (StringUtils.isNotEmpty(appNum)) {
            return appNum;
        }
        String appId = nodeInfo.get("appid");
        if (StringUtils.isNotEmpty(appId)) {
            appNum = AppMetadataCache.getAppNumberById(appId);
            return appNum;
        }
        appNum = this.getView().getFormShowParameter().getAppId();
        return appNum;
    }

    /**
     * For each configured item, this optionally rebuilds its node, shows its loading image and
     * queues an async client callback; clientCallBack does the actual fetch later. It then
     * rewrites NODE_DATA, MAX_COUNT and nodeCount in the page cache.
     */
    private void reFreshCards(Map<String, String> cardInfo, Boolean isReFresh, Boolean isRebuildNode) {
        if (cardInfo == null) {
            cardInfo = getAllConfigMap();
        }
        boolean isDesignMode = isDesignMode();
        // This panel is shown only in design mode. It is set before the empty-config returns, so
        // it is right even when no items exist.
        this.getView().setVisible(isDesignMode, new String[] {"flexpanelap10"});
        if (cardInfo == null || cardInfo.size() == 0) {
            return;
        }
        Map<String, Object> configMap = CardUtils.getDetailConfigMap(cardInfo);
        if (configMap == null || configMap.size() == 0) {
            return;
        }

        // curStatsItemIndex is the 1-based position in configMap's iteration order, which
        // createNode uses to decide the left border. statsItemIndex is the stored key, used in
        // control keys. E.g. keys "2" and "5" give positions 1 and 2 and control keys ending in 2
        // and 5.
        int curStatsItemIndex = 0;
        int maxIndex = 0;
        Map<String, Map<String, String>> nodeData = new HashMap<>(8);
        for (Map.Entry<String, Object> entry : configMap.entrySet()) {
            curStatsItemIndex++;
            // Config keys must be integer strings, or parseInt throws here.
            int statsItemIndex = Integer.parseInt(entry.getKey());
            if (maxIndex < statsItemIndex) {
                maxIndex = statsItemIndex;
            }
            Map<String, String> itemMap = (Map)entry.getValue();
            if (isRebuildNode) {
                createNode(curStatsItemIndex, statsItemIndex, itemMap, isDesignMode);
            }
            nodeData.put(Integer.toString(statsItemIndex), itemMap);
            // 默认显示加载图标，再通过action异步取数
            setLoadingImage(String.valueOf(statsItemIndex), Boolean.TRUE);
            sendActionReFresh(String.valueOf(statsItemIndex), isReFresh);
        }
        this.getPageCache().put(NODE_DATA, SerializationUtils.toJsonString(nodeData));
        this.getPageCache().put(MAX_COUNT, Integer.toString(maxIndex));
        int nodeCount = nodeData.size();
        this.getPageCache().put("nodeCount", nodeCount + "");
        // 如果存在2个卡片以上的单值统计卡片，统一以计算最小值为准
        if (nodeCount > 1) {
            this.getView().addClientCallBack("refreshUpdateTime", 500);
        }
    }

    /**
     * Sets the "vi" metadata so the loading image and the number and unit labels are never shown
     * together. TRUE shows the image and hides both labels. FALSE hides the image and shows the
     * number, and leaves the unit to updateCard, which shows it only for a divided sum.
     */
    private void setLoadingImage(String index, Boolean isVisible) {
        Map<String, Object> controlMetadata = new HashMap<>(1);
        controlMetadata.put("vi", isVisible);
        this.getView().updateControlMetadata(IMAGE_LOADING_PREFIX + index, controlMetadata);
        Map<String, Object> numMap = new HashMap<>(1);
        numMap.put("vi", !isVisible);
        this.getView().updateControlMetadata("iconap" + index, numMap);
        if (isVisible) {
            this.getView().updateControlMetadata(KEY_UNIT_PREFIX + index, numMap);
        }
    }

    private void showConfigForm(String index) {
        // An empty index opens the form for a new item. Otherwise the item's current config JSON
        // is passed with "edit" and "index", which closedCallBack reads back from the returned
        // data to tell edits from additions.
        FormShowParameter fsp = new FormShowParameter();
        if (StringUtils.isNotEmpty(index)) {
            Map<String, String> allConfigMap = getAllConfigMap();
            Map<String, Object> configMap = CardUtils.getDetailConfigMap(allConfigMap);

            String showConfigMapStr = SerializationUtils.toJsonString(configMap.get(index));
            fsp.setCustomParam("configJson", showConfigMapStr);
            fsp.setCustomParam("edit", "true");
            fsp.setCustomParam(INDEX, index);
        }
        fsp.setFormId("bos_card_billstatsconfig");
        fsp.setCustomParam("source", "billstatslist");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setShowTitle(true);
        fsp.setCloseCallBack(new CloseCallBack(this, "Card_Config"));
        this.getView().showForm(fsp);
    }

    /**
     * 删除指定顺序的项目的卡片信息
     * 
     * @param id 删除图标的key
     */
    private void deleteNode(String id) {
        // Removes the item from NODE_DATA and from the stored config, which is saved through
        // updateAllConfigMap, then removes its panel from the card. MAX_COUNT is left as is, so
        // later additions do not reuse the index.
        Map<String, String> cardInfo = getAllConfigMap();
        Map<String, Object> configMap = CardUtils.getDetailConfigMap(cardInfo);
        if (configMap == null) {
            return;
        }

        Object obj = this.getPageCache().get(NODE_DATA);
        Map<String, Map<String, String>> nodeData;
        if (obj == null) {
            nodeData = new HashMap<>(0);
        } else {
            nodeData = SerializationUtils.fromJsonString(obj.toString(), Map.class);
        }
        // For example "icon_del4" gives the item key "4".
        String index = id.substring("icon_del".length());
        nodeData.remove(index);
        this.getPageCache().put(NODE_DATA, SerializationUtils.toJsonString(nodeData));
        configMap.remove(index);
        String config = SerializationUtils.toJsonString(configMap);
        // The whole remaining config map is serialized back into the "config" entry of the card
        // info before saving.
        cardInfo.put("config", config);
        updateAllConfigMap(cardInfo);

        index = id.substring("icon_del".length());
        Container c = (Container)this.getView().getControl(CARDPANEL);
        // Removing the outer panel DFLEXPANEL+index also removes its number, unit, title and
        // delete icon, which createNode built inside it.
        c.deleteControls(new String[] {DFLEXPANEL + index});
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("Card_Config".equals(e.getActionId())) {
            Map<String, String> retData = (Map<String, String>)e.getReturnData();
            // Nothing changes when the form returns no data.
            if (retData == null) {
                return;
            }
            Map<String, String> cardInfo = getAllConfigMap();
            Map<String, Object> configMap = CardUtils.getDetailConfigMap(cardInfo);
            if (configMap == null) {
                configMap = new HashMap<>(0);
            }

            int maxCount = 0;
            Object obj = this.getPageCache().get(MAX_COUNT);
            if (obj != null) {
                maxCount = Integer.parseInt(obj.toString());
            }

            obj = this.getPageCache().get(NODE_DATA);
            Map<String, Map<String, String>> nodeData;
            if (obj == null) {
                nodeData = new HashMap<>(0);
            } else {
                nodeData = SerializationUtils.fromJsonString(obj.toString(), Map.class);
            }

            int index = 0;

            if ("true".equals(retData.get("edit"))) {
                String indexStr = retData.get(INDEX);
                index = Integer.parseInt(indexStr);
                // The "edit" and "index" markers are removed before retData is stored, so they
                // never become part of the saved item config.
                retData.remove("edit");
                retData.remove(INDEX);

                Map<String, String> cardConfig = (Map<String, String>)configMap.get(indexStr);
                // A blank appnum or menuid in the returned data is filled from the existing
                // config, so an edit keeps the item's earlier app and menu.
                if (StringUtils.isEmpty(retData.get(APPNUM))) {
                    String appnum = cardConfig.get(APPNUM);
                    retData.put(APPNUM, appnum);
                }
                if (StringUtils.isEmpty(retData.get(MENUID))) {
                    String menuid = cardConfig.get(MENUID);
                    retData.put(MENUID, menuid);
                }

                // FALSE lets updateCard use a cached value for the edited item.
                updateCard(indexStr, retData, Boolean.FALSE);
                // updateCard only changes the number and unit, so the title label is updated
                // separately from the returned "numtitle".
                updateNumTitle(DLABEL + indexStr, CardUtils.getLocaleStrFromMapEntryStr(retData.get("numtitle")));
            } else {
                // 该maxCount是原来的编号，原来编号下的数字，标题可以删除，重新添加的按照新的编号
                maxCount++;
                // Position nodeData.size() + 1 puts the new node after the existing ones and gives
                // it a left border when others exist. E.g. with items "1" and "3" kept and
                // MAX_COUNT 3, the new item gets key 4 and position 3.
                createNode(nodeData.size() + 1, maxCount, retData, isDesignMode());
                index = maxCount;
                this.getPageCache().put(MAX_COUNT, Integer.toString(maxCount));
                // A new item has no cached value to show, so its fetch is forced.
                sendActionReFresh(String.valueOf(maxCount), Boolean.TRUE);
            }
            nodeData.put(Integer.toString(index), retData);
            this.getPageCache().put(NODE_DATA, SerializationUtils.toJsonString(nodeData));
            this.getPageCache().put("nodeCount", nodeData.size() + "");
            // The item is stored in the config map as a JSON string under its index.
            configMap.put(Integer.toString(index), SerializationUtils.toJsonString(retData));
            String config = SerializationUtils.toJsonString(configMap);
            cardInfo.put("config", config);
            updateAllConfigMap(cardInfo);
        }
    }

    private void updateNumTitle(String key, LocaleString title) {
        Map<String, Object> data = new HashMap<>(1);
        data.put("caption", title);
        this.getView().updateControlMetadata(key, data);
    }

    /**
     * Builds one item from metadata and adds it to the card panel. The outer column panel
     * DFLEXPANEL+maxCount holds a row panel with the loading image, number, unit and, in design
     * mode, a delete icon, with the title below. index is only the display position; maxCount is
     * the key suffix of every control.
     */
    private void createNode(int index, int maxCount, Map<String, String> nodeInfo, boolean isDesignMode) {
        // 上下分级
        FlexPanelAp flexAp = new FlexPanelAp();
        flexAp.setKey(DFLEXPANEL + maxCount);
        flexAp.setDirection("column");
        flexAp.setGrow(1);
        flexAp.setJustifyContent(CENTER);
        flexAp.setAlignItems(CENTER);
        flexAp.setAlignContent(CENTER);
        flexAp.setShrink(0);
        flexAp.setOverflow("hidden");
        Style sty = new Style();
        Margin mrg = new Margin();
        mrg.setTop(PX);
        sty.setMargin(mrg);
        // The right margin is set on the same Margin object already attached to the style, so it
        // still takes effect.
        mrg.setRight("15px");
        Padding padding = new Padding();
        padding.setTop("16px");
        sty.setPadding(padding);
        flexAp.setStyle(sty);

        // 左右分级
        FlexPanelAp subFlexAp = new FlexPanelAp();
        subFlexAp.setKey("dsubflexpanel" + maxCount);
        subFlexAp.setJustifyContent("space-between");
        subFlexAp.setGrow(0);
        subFlexAp.setAlignContent(CENTER);
        subFlexAp.setAlignItems(CENTER);

        // 非第一个卡片添加左边框
        if (index > 1) {
            Style style = new Style();
            Border border = new Border();
            border.setLeft("1px_solid_#E2E2E2");
            style.setBorder(border);
            Margin mrge = new Margin();
            mrge.setTop(PX);
            mrge.setRight("15px");
            style.setMargin(mrge);
            Padding padding1 = new Padding();
            padding1.setTop("16px");
            style.setPadding(padding1);
            flexAp.setStyle(style);
        }

        // 添加加载图标
        ImageAp imageAp = new ImageAp();
        String imageKey = IMAGE_LOADING_PREFIX + maxCount;
        imageAp.setKey(imageKey);
        imageAp.setImageKey(IMAGE_FRESH_URL);
        imageAp.setHeight(new LocaleString("32px"));
        imageAp.setWidth(new LocaleString("32px"));
        imageAp.setGrow(0);
        imageAp.setClickable(false);
        imageAp.setIndex(0);
        subFlexAp.getItems().add(imageAp);

        // 数字
        LabelAp numAp = new LabelAp();
        String iconKey = "iconap" + maxCount;
        numAp.setKey(iconKey);
        // A value cached under the number's key, with a "_forecolor" companion entry, is shown
        // straight away. Without one the number starts as a grey "--" placeholder until updateCard
        // runs.
        String statsValue = this.getPageCache().get(iconKey);
        // 也就是第一次加载时肯定为--
        if (StringUtils.isEmpty(statsValue)) {
            numAp.setName(new LocaleString("--"));
            numAp.setFontSize(60);
            numAp.setForeColor("#bbbbbb");
        } else {
            numAp.setName(new LocaleString(statsValue));
            numAp.setFontSize(60);
            String forecolor = this.getPageCache().get(iconKey + "_forecolor");
            // A cached "0" is always grey, whatever color was cached.
            numAp.setForeColor("0".equals(statsValue) ? "#bbbbbb" : forecolor);
        }
        numAp.setGrow(0);
        numAp.setClickable(true);
        numAp.setIndex(0);
        subFlexAp.getItems().add(numAp);

        // 统计后面的文字：个
        LabelAp unitAp = new LabelAp();
        String unitKey = KEY_UNIT_PREFIX + maxCount;
        unitAp.setKey(unitKey);
        // The unit starts as a placeholder. updateCard later hides it or sets the unit name.
        unitAp.setName(new LocaleString("--"));
        unitAp.setFontSize(16);
        unitAp.setForeColor("#ABABAB");
        unitAp.setTextAlign("center");
        unitAp.setFontWeight("bold");
        unitAp.setGrow(0);
        unitAp.setClickable(true);
        unitAp.setIndex(0);
        // 跟数字的间距
        Style styleUnit = unitAp.getStyle();
        if (styleUnit == null) {
            styleUnit = new Style();
        }
        Margin marginUnit = new Margin();
        marginUnit.setLeft("4px");
        marginUnit.setTop("20px");
        styleUnit.setMargin(marginUnit);
        unitAp.setStyle(styleUnit);
        subFlexAp.getItems().add(unitAp);

        // Design mode drops the negative top margin and adds a delete icon, pulled upward by its
        // own -50px margin.
        if (isDesignMode) {
            // 添加删除图标
            Style style1 = flexAp.getStyle();
            if (style1 == null) {
                style1 = new Style();
            }
            Margin margin = new Margin();
            margin.setTop("0px");
            style1.setMargin(margin);
            flexAp.setStyle(style1);

            IconAp icondel = new IconAp();
            icondel.setKey("icon_del" + maxCount);
            icondel.setName(new LocaleString(ResManager.loadKDString("删除", "BillStatsListPlugin_3", BOS_PORTAL_PLUGIN)));
            icondel.setImageKey("/icons/pc/other/deleteicon_normal.png");
            icondel.setHeight(new LocaleString("19px"));
            icondel.setWidth(new LocaleString("19px"));
            icondel.setZIndex(1);
            Style style2 = new Style();
            margin = new Margin();
            margin.setTop("-50px");
            style2.setMargin(margin);
            icondel.setStyle(style2);
            subFlexAp.getItems().add(icondel);
        }

        // 在中心下方添加标签
        LabelAp numTitle = new LabelAp();
        numTitle.setKey(DLABEL + maxCount);

        String numTitleMapEntryStr = nodeInfo.get("numtitle");
        LocaleString lsNumTitle = CardUtils.getLocaleStrFromMapEntryStr(numTitleMapEntryStr);
        // A null result means "numtitle" is not in the map-entry form, so the raw string becomes
        // the title.
        if (lsNumTitle == null) {
            // 处理非多语情况
            numTitle.setName(new LocaleString(numTitleMapEntryStr));
        } else {
            // 处理多语情况
            numTitle.setName(lsNumTitle);
        }

        numTitle.setTextAlign("center");
        numTitle.setForeColor("#666666");
        numTitle.setFontSize(14);
        numTitle.setClickable(true);

        flexAp.getItems().add(subFlexAp);
        flexAp.getItems().add(numTitle);

        // 点击跳转的代码
        if (!isDesignMode) {
            flexAp.setClickable(true);
        }

        Container c = (Container)this.getView().getControl(CARDPANEL);
        ArrayList<Map<String, Object>> list = new ArrayList<>(10);
        list.add(flexAp.createControl());
        // Design mode inserts through insertControls with -1, while runtime appends through
        // addControls.
        if (isDesignMode) {
            c.insertControls(-1, list);
        } else {
            c.addControls(list);
        }

        // 卡片标题大小设置为CSS变量，由框架来控制。
        Map<String, Object> map = new HashMap<>(1);
        map.put("fs", "var(--kd-cq-secondary-font-size, 14px)");
        this.getView().updateControlMetadata("dlabel" + maxCount, map);
    }

    /**
     * 打开单据列表
     *
     * @param appNum 应用编码
     * @param entityNumber 业务实体标识
     * @param schemaId 过滤方案Id
     * @param nodeInfo 节点参数
     */
    public void openBillListPage(String appNum, String entityNumber, String schemaId, Map<String, String> nodeInfo) {
        // 验证appInfo合法有效
        AppInfo appInfo;
        // If AppMetadataCache.getAppInfo throws, an error notification naming the app number is
        // shown and nothing opens.
        try {
            appInfo = AppMetadataCache.getAppInfo(appNum);
        } catch (Exception e) {
            this.getView().showErrorNotification(String
                .format(ResManager.loadKDString("%1$s应用获取不到运行期信息，请检查应用是否启用或可见。", "BillStatsListPlugin_4",
                    BOS_PORTAL_PLUGIN), appNum));
            return;
        }
        // map carries the open settings for OpenPageUtils.openAppForCardCount. parameter carries
        // the list-show parameters: menu parameters go in first, so the filterSchemeId put later
        // overrides a menu value under the same key.
        Map<String, Object> map = new HashMap<>(16);
        JSONObject parameter = new JSONObject();
        String menuId = nodeInfo.get(MENUID);
        if (StringUtils.isNotEmpty(menuId)) { // 存在是否走菜单配置
            AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appNum, menuId);
            // Menu name, open type and permission item are added only when the configured menu is
            // found.
            if (Objects.nonNull(menu)) {
                map.put("menuname", menu.getName()); // 页签名称
                map.put("openType", menu.getOpenType()); // 打开方式
                map.put("permItem", menu.getPermission()); // 权限项（标识）
                if (Objects.nonNull(menu.getParams())) {
                    JSONObject menuParamJson = JSONObject.parseObject(menu.getParams());
                    parameter.putAll(menuParamJson); //来自菜单参数
                }
            }
        }
        map.put("view", this.getView());
        map.put("appname", appInfo.getName().getLocaleValue());
        String formNum = appInfo.getHomeNum();
        map.put("appmainnumber", formNum);
        map.put("formnumber", entityNumber);
        map.put("parametertype", "ListShowParameter");
        parameter.put("filterSchemeId", schemaId);
        map.put("parameter", parameter);
        // 根据菜单指定打开页面，若未指定则根据单据系统打开
        if (StringUtils.isEmpty(menuId)) {
            menuId = CardUtils.findMenuId(appNum, entityNumber);
            if (StringUtils.isEmpty(menuId)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("当前卡片查找不到菜单ID，建议重新配置。", "BillStatsListPlugin_5", BOS_PORTAL_PLUGIN));
                return;
            }

            boolean isAllUserApp = appInfo.isAllUserApp();
            if (isAllUserApp) {
                parameter.put("IsolationOrg", "false");
            }
        } else {
            // With a configured menu, org isolation is turned off when CardUtils.getIsolationOrg
            // returns false for that menu.
            boolean isolationOrg = CardUtils.getIsolationOrg(appNum, menuId);
            if (!isolationOrg) {
                parameter.put("IsolationOrg", "false");
            }
        }
        OpenPageUtils.openAppForCardCount(appNum, menuId, map, this.getView());

    }

    @Override
    public void clientCallBack(final ClientCallBackEvent e) {
        super.clientCallBack(e);
        if (e == null || StringUtils.isEmpty(e.getName())) {
            return;
        }
        // 刷新右下角时间
        if ("refreshUpdateTime".equals(e.getName())) {
            refreshUpdateTime();
            return;
        }
        // For example "3_true" gives item key "3" with a forced refetch.
        String[] names = e.getName().split("_");
        String curStatsItemIndex = names[0];
        Boolean isReFresh = Boolean.parseBoolean(names[1]);
        Map<String, Object> configMap = CardUtils.getDetailConfigMap(getAllConfigMap());
        if (configMap == null || configMap.size() == 0) {
            return;
        }

        // An item deleted after its callback was queued is no longer in the config, so the
        // callback does nothing.
        Map<String, String> itemMap = (Map<String, String>)configMap.get(curStatsItemIndex);
        if (itemMap == null) {
            return;
        }

        RecordSaveFormServiceHelper.recordForm(itemMap.get("entityid"));
        updateCard(curStatsItemIndex, itemMap, isReFresh);
        return;
    }

    /**
     * 更新卡片展示的内容
     * 
     * @param index
     * @param itemMap
     */
    private void updateCard(String index, Map<String, String> itemMap, Boolean isReFresh) {
        // 取数后更新卡片上的数字和更新时间
        String dataType = itemMap.get("datatype");

        // Fetches the value through BillCountCardUtils, which may use its cache unless isReFresh
        // is true. A stale result may be dropped and refetched; otherwise the number, unit and
        // color are set, the loading image is hidden and the update time is recorded.
        BillCountCardUtils billCountCardUtils = new BillCountCardUtils(this.getView(), this.getPageCache(),
            this.getModel(), logger);
        CountRst countRst;
        // An empty or "count" datatype counts bills; any other value sums them.
        if (StringUtils.isEmpty(dataType) || "count".equals(dataType)) { // 计数
            countRst = billCountCardUtils.getBillCountWithCache(itemMap, isReFresh, CardCountType.COUNT);
        } else { // 合计汇总
            countRst = billCountCardUtils.getBillCountWithCache(itemMap, isReFresh, CardCountType.SUM);
        }

        String number = countRst.getCount();
        String updatetime = countRst.getTimeStamp();

        // 单位名称
        String unit = itemMap.get("unit");
        String scale = itemMap.get("scale");

        // If expireTimeUpdate finds the result older than the latest form operation, it has
        // already queued a forced refetch. This call then returns and leaves the item in its
        // loading state.
        if (StringUtils.isNotEmpty(updatetime)) {
            String entityId = itemMap.get("entityid");
            if (expireTimeUpdate(entityId, index, updatetime)) {
                return;
            }
        }

        // 以下为设置数字
        BigDecimal billCountBigDecimal = null;
        // A non-numeric result, such as error text, leaves the decimal null. The text is then
        // shown as is, with the unit hidden.
        try {
            billCountBigDecimal = new BigDecimal(number);
        } catch (Exception exception) { // 此处只为了记日志标识
            logger.info("单据统计返回错误，转换失败，结果：" + number);
        }
        String color = itemMap.get("numcolor");
        boolean isEnd = false;
        // null认为是错误
        if (billCountBigDecimal == null) {
            // 统计结果无法转换为数字，隐藏单位
            this.getView().setVisible(Boolean.FALSE, new String[] {KEY_UNIT_PREFIX + index});
            isEnd = true;
        }

        String errorCode = countRst.getErrorCode();

        // 如果为0或方案被删除：
        // 颜色设置为灰色(#bbbbbb)
        // 如果方案是删除的，number设置为提示的文字
        // 隐藏单位控件
        if ((billCountBigDecimal != null && BigDecimal.ZERO.compareTo(billCountBigDecimal) == 0)
            || CountErrorCode.SCHEMEDELETE.name().equals(errorCode)) {
            color = "#bbbbbb";
            if (CountErrorCode.SCHEMEDELETE.name().equals(errorCode)) {
                number = countRst.getCount();
            } else {
                number = "0";
            }
            this.getView().setVisible(Boolean.FALSE, new String[] {KEY_UNIT_PREFIX + index});
            isEnd = true;
        }

        // Only nonzero numeric results reach the unit and scale handling.
        if (!isEnd && billCountBigDecimal != null && billCountBigDecimal.compareTo(BigDecimal.ZERO) != 0) {
            // 处理单位、小数点问题
            if (StringUtils.isNotEmpty(dataType) && "sum".equals(dataType)) { // 只有合计汇总
                // For sums, a unit other than "1" is both the divisor and the UnitEnum key for the
                // unit caption; e.g. 25000 with unit "1000" becomes 25 before formatting.
                if (StringUtils.isNotEmpty(unit) && !"1".equals(unit)) { // 显示单位名称，除以单位，
                    billCountBigDecimal = billCountBigDecimal.divide(new BigDecimal(unit));
                    number = billCountBigDecimal.toPlainString();
                    String unitName = UnitEnum.getName(Integer.valueOf(unit));
                    this.getView().setVisible(Boolean.TRUE, new String[] {KEY_UNIT_PREFIX + index});
                    Map<String, Object> propUnit = new HashMap<>(1);
                    propUnit.put("caption", new LocaleString(unitName));
                    this.getView().updateControlMetadata(KEY_UNIT_PREFIX + index, propUnit);
                } else {
                    // 单位为1时隐藏单位
                    this.getView().setVisible(Boolean.FALSE, new String[] {KEY_UNIT_PREFIX + index});
                }
                // 小数位数的逻辑
                if (StringUtils.isNotEmpty(scale)) {
                    // The scale string is appended to the ",##" pattern. With no scale, a count or
                    // an undivided sum stays as the raw text from the result.
                    DecimalFormat df = new DecimalFormat(",##" + scale);
                    number = df.format(billCountBigDecimal);
                }
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[] {KEY_UNIT_PREFIX + index});
            }
        }
        // 设置数字大小的规则
        Map<String, Object> controlMetadata = new HashMap<>(4);
        // The deleted-scheme message is text, so it gets font size 18 instead of the number's 60.
        if (CountErrorCode.SCHEMEDELETE.name().equals(errorCode)) {
            controlMetadata.put("fs", 18);
        } else {
            controlMetadata.put("fs", 60);
        }
        controlMetadata.put("caption", new LocaleString(number));
        controlMetadata.put("fc", color); // 字体的颜色
        this.getView().updateControlMetadata("iconap" + index, controlMetadata);
        setLoadingImage(index, Boolean.FALSE);
        // Each item's update time is stored under its own key for refreshUpdateTime; clicking the
        // refresh control clears these keys.
        String pageKey = "billCount_updateTime_" + index;
        this.getView().getPageCache().put(pageKey, updatetime);
        // 设置右下角的时间，为当前时间的相对值
        String nodeCount = this.getPageCache().get("nodeCount");
        // Only a single-item card sets the time label here. With more items, refreshUpdateTime
        // shows the earliest time instead.
        if (StringUtils.isNotEmpty(nodeCount) && Integer.parseInt(nodeCount) == 1) {
            updateLabelTime(Long.parseLong(updatetime));
        }
    }

    private Boolean expireTimeUpdate(String entityId, String index, String updateTime) {
        // 取配置不使用缓存，则直接取数据
        String useCache = RecordSaveFormServiceHelper.getProptyByTenant("portal.card.use.cache.enable");
        if (StringUtils.isNotEmpty(useCache) && !Boolean.parseBoolean(useCache)) {
            return false;
        }

        String updateTimeRedisCache = RecordSaveFormServiceHelper.getFormUpdateTimeCache(entityId);
        if (StringUtils.isNotEmpty(updateTime) && StringUtils.isNotEmpty(updateTimeRedisCache)) {
            // 根据表单操作时间判断是否需要重新取数
            long formOpTime = Long.parseLong(updateTimeRedisCache);
            // 表单操作已经过了formOpTime，同时应用缓存更新时间 < formOpTime，表示数据没有更新
            if (System.currentTimeMillis() >= formOpTime && Long.parseLong(updateTime) < formOpTime) {
                sendActionReFresh(index, Boolean.TRUE);
                return true;
            }
        }
        return false;
    }

    private void sendActionReFresh(String name, Boolean isFresh) {
        // Queues an "addClientCallBack" action with zero delay, marked async. The client then
        // calls clientCallBack with "<name>_<isFresh>", which splits back into item key and
        // refetch flag. A forced refetch also shows the loading image first.
        if (isFresh) {
            setLoadingImage(name, Boolean.TRUE);
        }
        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        Map<String, Object> param = new HashMap<>(4);
        param.put("name", name + "_" + isFresh.toString());
        param.put("duration", 0);
        param.put("async", true);
        proxy.addAction("addClientCallBack", param);
    }

    private void refreshUpdateTime() {
        // Shows the earliest stored update time. If none exists yet, it sets a "useCurrentTime"
        // flag and asks again after 1000 ms; on that second call it uses the current time and
        // clears the flag.
        Map<String, String> all = this.getPageCache().getAll();
        // 筛选billCount_updateTime的时间，缓存前缀"billCount_updateTime“
        List<String> updateTimeList = all.entrySet().stream()
            .filter(entry -> entry.getKey().startsWith("billCount_updateTime")).map(Map.Entry::getValue)
            .collect(Collectors.toList());
        long updatetime = 0;
        if (updateTimeList.size() > 0) {
            // 获取最早的更新时间
            updatetime = updateTimeList.stream().map(Long::parseLong).min(Comparator.comparingLong(a -> a)).get();
        } else {
            // 缓存中没有更新时间时，延迟后再取一次，仍没有则使用当前时间
            String useCurrentTime = this.getPageCache().get("useCurrentTime");
            if (StringUtils.isNotEmpty(useCurrentTime)) {
                updatetime = System.currentTimeMillis();
                this.getPageCache().remove("useCurrentTime");
            } else {
                this.getPageCache().put("useCurrentTime", "true");
                this.getView().addClientCallBack("refreshUpdateTime", 1000);
            }
        }
        if (updatetime > 0) {
            updateLabelTime(updatetime);
        }
    }

    /**
     * Formats the time relative to now with BillCountCardUtils.formateRelativeTime, writes it into
     * the "time" label and makes its "timeflex" container visible.
     */
    private void updateLabelTime(long updatetime) {
        String relativeTime = BillCountCardUtils.formateRelativeTime(updatetime);
        Label timeLabel = (Label)this.getControl("time");
        timeLabel.setText(relativeTime);
        // 需要保证时间控件可见
        this.getView().setVisible(true, new String[] {"timeflex"});
    }

}
