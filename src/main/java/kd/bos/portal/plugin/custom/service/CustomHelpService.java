/*
 * Drives a help-center page editor and its list. bindData runs when data is loaded: it sets
 * visibility and editability from the status and link type, and fills the language combo. It also
 * loads each language's rich-text content into the page cache. As the user switches language,
 * langChange saves the editor text under the old language and shows the cached text of the new
 * one. On save, the editor's content is checked and written to the model, and afterDoOperation
 * then replaces the stored per-language content rows with the cached texts. State is shared only
 * through pageCache: a JSON set of touched languages, one cached text per language, and the chosen
 * application id.
 */
package kd.bos.portal.plugin.custom.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @description <h1>帮助中心表单插件Service类</h1>
 */
public class CustomHelpService {

    /**
     * 链接类型
     */
    private static final String LINK_TYPE = "linktype";
    /**
     * 使用富文本作为链接内容
     */
    private static final String RICH_TEXT = "0";
    /**
     * 使用URL作为链接内容
     */
    private static final String URL_LINK = "1";
    /**
     * URL链接字段
     */
    private static final String CONTROL_URL_LINK = "urllink";

    /**
     * Multilingual URL field, an OrmLocaleValue keyed by language number; bindData backfills it
     * from the single-language urllink field when it is blank in every language.
     */
    private static final String CONTROL_URL_LINK_L = "urllink_l";
    /**
     * 数据状态
     */
    private static final String ON_STATUS = "onstatus";
    /**
     * 富文本控件
     */
    private static final String RICH_TEXT_EDITOR_AP = "richtexteditorap";
    /**
     * 富文本长文本字段
     */
    private static final String RICH_TEXT_DATA = "richtextdata";
    /**
     * 所属应用字段
     */
    private static final String CONTROL_APPLICATION = "application";
    /**
     * 富文本标签控件
     */
    private static final String RICH_TEXT_DATA_TAG = "richtextdata_tag";
    /**
     * 未启用时显示的容器
     */
    private static final String FLEX_PANEL_AP2 = "flexpanelap2";
    /**
     * 富文本内容显示的容器
     */
    private static final String FLEX_PANEL_AP1 = "flexpanelap1";
    /**
     * 启用的操作标识
     */
    private static final String OP_STATUS_UP = "donothingup";
    /**
     * 禁用的操作标识
     */
    private static final String OP_STATUS_DOWN = "donothingdown";
    /**
     * 数据状态：未启用
     */
    private static final String STATUS_UN = "B";
    /**
     * 数据状态：已启用
     */
    private static final String STATUS_ON = "A";
    /**
     * 数据状态：已禁用
     */
    private static final String STATUS_DOWN = "C";
    /**
     * 所属对象控件
     */
    private static final String CONTROL_BUSOBJECT = "busobject";
    /**
     * 多语资源所在模块
     */
    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    /**
     * Combo field holding the language currently shown in the rich-text editor.
     */
    private static final String INTE_SYSLANG = "inte_syslang";
    /**
     * Page-cache key of a JSON-serialized set of language numbers whose content has been cached or
     * edited; afterDoOperation writes one content row per entry.
     */
    private static final String INTE_SYSLANG_CACHE = "inte_syslang_cache";
    /**
     * Suffix appended to a language number to form a big-object cache key, so zh_CN content lives
     * under "zh_CN" followed by this suffix.
     */
    private static final String CONTENT_CACHE = "content_cache";

    /**
     * 按数据状态控制可编辑的字段
     */
    private static final String DISABLE_COLUMN = "mulititle,application,busobject,helptype,label,weight,linktype,urllink,richtexteditorap,urllink_l";
    /**
     * 按钮字段
     */
    private static final String DISABLE_BTN = "btnsave,btnsaveandnew";
    /**
     * Operation invoked after a form-level enable or disable so the form reloads with the saved
     * status.
     */
    private static final String REFRESH = "refresh";
    /**
     * 帮助中心多语内容
     */
    private static final String CUSTOM_HELP_CONTENT_LANG = "custom_help_content_lang";
    /**
     * Container of the rich-text editor, shown only when the link type is "0".
     */
    private static final String RICHTEXTFLEX = "richtextflex";
    /**
     * Help page entity, used for loading, querying and status updates.
     */
    private static final String CUSTOM_HELP_PAGE_LIST = "custom_help_page_list";
    /**
     * Used only to record failures when opening the content viewer.
     */
    private static Log logger = LogFactory.getLog(CustomHelpService.class);

    /**
     * May be a form view or a list view; selectDataSave casts it to IListView, so selectRowsSave
     * needs a list view.
     */
    private IFormView view;
    private IDataModel model;
    private IPageCache pageCache;

    /**
     * 构造函数
     *
     * @param view
     * @param model
     * @param pageCache
     */
    public CustomHelpService(IFormView view, IDataModel model, IPageCache pageCache) {
        // The three references are kept for the instance's lifetime and never reassigned.
        this.view = view;
        this.model = model;
        this.pageCache = pageCache;
    }

    /**
     * 跟后台交互数据绑定逻辑
     */
    public void bindData() {
        // Status "B" (not yet enabled) matches neither branch, so field editability stays as the
        // form defines it.
        String onstatus = (String) model.getValue(ON_STATUS);
        if (STATUS_ON.equals(onstatus)) {
            // 已启用状态，所有内容全部不可编辑
            setAbleValue(false);
        } else if (STATUS_DOWN.equals(onstatus)) {
            // 已禁用状态，所有内容全部可编辑
            setAbleValue(true);
        }
        //设置富文本数据双语内容和默认显示的双语
        String defaultLang = getIntLang();
        // A link type other than "0" or "1", such as an empty value on a new page, hides both
        // content containers.
        String linkType = (String) model.getValue(LINK_TYPE);
        if (RICH_TEXT.equals(linkType)) {
            view.setVisible(true, new String[]{RICHTEXTFLEX});
            view.setVisible(false, new String[]{CONTROL_URL_LINK_L});
            // Runs after getIntLang because each stored language row is compared with the returned
            // language to pick the one shown.
            setContext(defaultLang);
        } else if (URL_LINK.equals(linkType)) {
            view.setVisible(true, new String[]{CONTROL_URL_LINK_L});
            view.setVisible(false, new String[]{RICHTEXTFLEX});
            OrmLocaleValue value = (OrmLocaleValue) model.getValue(CONTROL_URL_LINK_L);
            // 多语链接为空时，用原链接字段的值补录
            if (isOrmLocaleValueEmpty(value)) {
                String urlLink = (String) model.getValue(CONTROL_URL_LINK);
                if (StringUtils.isNotBlank(urlLink)) {
                    // The backfill goes only into zh_CN, so the other languages stay blank and
                    // checkMustInput reports any of them that has a title.
                    value.setItem(Lang.zh_CN.name(), urlLink);
                    model.setValue(CONTROL_URL_LINK_L, value);
                }
            }
        } else {
            view.setVisible(false, new String[]{CONTROL_URL_LINK_L, RICHTEXTFLEX});
        }
        // change is false here, so binding only refreshes the cached application id and never
        // clears the business object.
        bizAppChange(model.getValue(CONTROL_APPLICATION), false);
        //重置数据状态，用于控制关闭界面弹框提示
        model.setDataChanged(false);
    }

    /**
     * Returns true for null or when every language value is blank; for example {zh_CN:" ",
     * en_US:""} gives true.
     */
    private boolean isOrmLocaleValueEmpty(OrmLocaleValue value) {
        if (value == null) {
            return true;
        }
        boolean isEmpty = true;
        for (Map.Entry<String, String> entry : value.entrySet()) {
            if (StringUtils.isNotBlank(entry.getValue())) {
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

    /**
     * 设置数据状态
     *
     * @param b
     */
    private void setAbleValue(boolean b) {
        // One flag drives both lists: false makes the content fields read-only and hides the save
        // buttons, and true restores them.
        view.setEnable(b, DISABLE_COLUMN.split(","));
        view.setVisible(b, DISABLE_BTN.split(","));
    }

    /**
     * 设置链接类型的单选框联动效果
     *
     * @param value
     */
    public void setLinkTypeValue(Object value) {
        // Any other value leaves the current visibility unchanged.
        if (RICH_TEXT.equals(value)) {
            view.setVisible(true, new String[]{RICHTEXTFLEX});
            view.setVisible(false, new String[]{CONTROL_URL_LINK_L});
        } else if (URL_LINK.equals(value)) {
            view.setVisible(true, new String[]{CONTROL_URL_LINK_L});
            view.setVisible(false, new String[]{RICHTEXTFLEX});
        }
    }

    /**
     * 帮助中心列表启用/禁用操作
     *
     * @param evt
     */
    public void selectRowsSave(AfterDoOperationEventArgs evt) {
        // Any other operation key is ignored.
        String itemKey = evt.getOperateKey();
        if (OP_STATUS_UP.equals(itemKey)) {
            // 启用
            selectDataSave(STATUS_ON);
        } else if (OP_STATUS_DOWN.equals(itemKey)) {
            // 禁用
            selectDataSave(STATUS_DOWN);
        }
    }

    /**
     * 选择框启用/禁用操作
     *
     * @param status
     */
    private void selectDataSave(String status) {
        IListView listView = (IListView) view;
        // 获取选择的行
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // An empty selection does nothing and shows no message.
        if (selectedRows.size() >= 1) {
            DynamicObject[] updateData;
            Object[] objects = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
            // Full objects are loaded by primary key so they can be saved back with only the
            // status changed.
            DynamicObject[] customHelpPageLists = BusinessDataServiceHelper.load(objects,
                    MetadataServiceHelper.getDataEntityType(CUSTOM_HELP_PAGE_LIST));
            // 过滤出要更新的数据
            Map<String, List<DynamicObject>> statusMap = Arrays.stream(customHelpPageLists)
                    .collect(Collectors.groupingBy(v -> v.getString(ON_STATUS)));
            // Enabling picks rows in "C" or "B" and disabling picks only "A" rows. Rows already in
            // the target status are skipped silently when another row qualifies; for example,
            // enabling one "A" row and one "B" row updates only the "B" row.
            List<DynamicObject> dynamicObjects = new ArrayList<>(32);
            if (STATUS_ON.equals(status)) {
                if (null != statusMap.get(STATUS_DOWN)) {
                    dynamicObjects.addAll(statusMap.get(STATUS_DOWN));
                }
                if (null != statusMap.get(STATUS_UN)) {
                    dynamicObjects.addAll(statusMap.get(STATUS_UN));
                }
            } else {
                if (null != statusMap.get(STATUS_ON)) {
                    dynamicObjects.addAll(statusMap.get(STATUS_ON));
                }
            }
            // No row qualifies, so the message explains why. Enabling always reports "already
            // enabled"; the disable cases are chosen below.
            if (dynamicObjects.size() < 1) {
                String msg = ResManager.loadKDString("数据已启用，无需重复启用。",
                        "CustomHelpListPlugin_4", BOS_PORTAL_PLUGIN, new Object[0]);
                if (!STATUS_ON.equals(status)) {
                    // For disabling, more than one status group means a mix of "B" and "C" rows,
                    // which is reported as "not enabled"; a single group is "already disabled"
                    // only if it is "C".
                    if (statusMap.size() > 1) {
                        msg = ResManager.loadKDString("数据未启用，无需禁用。",
                                "CustomHelpListPlugin_6", BOS_PORTAL_PLUGIN, new Object[0]);
                    } else {
                        if (statusMap.get(STATUS_DOWN) != null && statusMap.get(STATUS_DOWN).size() > 0) {
                            msg = ResManager.loadKDString("数据已禁用，无需重复禁用。",
                                    "CustomHelpListPlugin_5", BOS_PORTAL_PLUGIN, new Object[0]);
                        } else {
                            msg = ResManager.loadKDString("数据未启用，无需禁用。",
                                    "CustomHelpListPlugin_6", BOS_PORTAL_PLUGIN, new Object[0]);
                        }
                    }
                }
                view.showTipNotification(msg);
                return;
            }
            for (DynamicObject dynamicObject : dynamicObjects) {
                // Only the status changes; every other field keeps its loaded value.
                dynamicObject.set(ON_STATUS, status);
            }
            // 保存实体数据
            updateData = dynamicObjects.toArray(new DynamicObject[0]);
            // Existing rows are updated, then the list is refreshed so the new status is shown.
            SaveServiceHelper.update(updateData);
            String message = STATUS_ON.equals(status) ?
                    ResManager.loadKDString("启用成功。", "CustomHelpListPlugin_2", BOS_PORTAL_PLUGIN, new Object[0]) :
                    ResManager.loadKDString("禁用成功。", "CustomHelpListPlugin_3", BOS_PORTAL_PLUGIN, new Object[0]);
            view.showSuccessNotification(message);
            ((IListView) view).refresh();
        }
    }

    /**
     * 打开帮助中心内容查看窗口
     *
     * @param e
     */
    public void showCustomHelpView(EventObject e) {
        // Any failure, such as a missing or non-numeric key or a failed query, is logged at info
        // level and the viewer stays as it is.
        try {
            FormShowParameter formShowParameter = view.getFormShowParameter();
            Map<String, Object> params = formShowParameter.getCustomParams();
            // The page id arrives as a string custom parameter, so "123" becomes 123L.
            String key = (String) params.get("key");
            Long id = Long.parseLong(key);
            // Reads only the fields the viewer needs; richtextdata_tag is the fallback content
            // when there are no per-language rows.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(CUSTOM_HELP_PAGE_LIST,
                    "id,onstatus,linktype,urllink,richtextdata_tag", new QFilter[]{new QFilter("id", "=", id)});
            if (dynamicObject != null) {
                showByTypeAndStatus(dynamicObject);
            }
        } catch (Exception exp) {
            logger.info("showCustomHelpView error", exp);
        }
    }

    private void showByTypeAndStatus(DynamicObject dynamicObject) {
        // Any status other than "A" shows only the not-enabled panel. An enabled page of URL type
        // falls through both branches and shows nothing here.
        if (!STATUS_ON.equals(dynamicObject.getString(ON_STATUS))) {
            view.setVisible(true, new String[]{FLEX_PANEL_AP2});
        } else if (RICH_TEXT.equals(dynamicObject.getString(LINK_TYPE))) {
            view.setVisible(true, new String[]{FLEX_PANEL_AP1});
            String text;
            // Loads this page's per-language content rows.
            Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper
                    .loadFromCache(CUSTOM_HELP_CONTENT_LANG, new QFilter[]{
                            new QFilter("custom_help_id", "=",
                                    dynamicObject.getLong("id"))
                    });
            if (!objectMap.isEmpty()) {
                // toMap throws when two rows share a localeid, and the catch in showCustomHelpView
                // then logs it.
                Map<String, String> localStr = objectMap.values().stream()
                        .collect(Collectors.toMap(
                                dy -> dy.getString("localeid"),
                                dy -> dy.getString("content_tag")));
                text = getContent(localStr);
            } else {
                // Without per-language rows, the single-language tag content is shown.
                text = dynamicObject.getString(RICH_TEXT_DATA_TAG);
            }
            RichTextEditor richTextEditor = this.view.getControl(RICH_TEXT_EDITOR_AP);
            richTextEditor.setText(text);
        }
    }

    /**
     * Tries the request language, then the system default language, then zh_CN, then the first
     * non-blank value in map order, and finally returns "". Example: with en_US blank and a
     * default of zh_CN holding "abc", the result is "abc".
     */
    private String getContent(Map<String, String> localStr) {
        String content;
        String lang = RequestContext.get().getLang().name();
        content = localStr.get(lang);
        if (StringUtils.isNotBlank(content)) {
            return content;
        }
        lang = InteServiceHelper.getDefaultLangNumber();
        content = localStr.get(lang);
        if (StringUtils.isNotBlank(content)) {
            return content;
        }
        content = localStr.get(Lang.zh_CN.name());
        if (StringUtils.isNotBlank(content)) {
            return content;
        }
        for (Map.Entry<String, String> entry : localStr.entrySet()) {
            if (StringUtils.isNotBlank(entry.getValue())) {
                return entry.getValue();
            }
        }
        return "";
    }

    /**
     * Public so callers can write page-cache entries; a null value is also passed here to clear
     * busobject_newValue.
     */
    public void setPageCache(String key, String value) {
        pageCache.put(key, value);
    }

    /**
     * 目标应用变更，记录所选应用并按需清空所属对象
     */
    public void bizAppChange(Object newValue, boolean change) {
        // A value that is not a DynamicObject, such as null after clearing, clears the cached
        // application id, so the business-object picker gets no root node.
        if (newValue instanceof DynamicObject) {
            DynamicObject value = (DynamicObject) newValue;
            String appId = value.getString("id");
            setPageCache("busobject_newValue", appId);
            String bizAppIdFromObj = pageCache.get("bizappid.id");
            // "bizappid.id" is the application of the chosen business object, stored by
            // bizObjChange. When the user picks a different application and change is true, the
            // business object is cleared. For example, an object under app X is cleared when app Y
            // is picked and kept when X is picked.
            if (!appId.equals(bizAppIdFromObj) && change) {
                model.setValue(CONTROL_BUSOBJECT, null);
            }
        } else {
            setPageCache("busobject_newValue", null);
        }
    }

    /**
     * 所属对象变更，同步设置所属对象的BizAppId为目标应用
     */
    public void bizObjChange(Object newValue) {
        if (newValue instanceof DynamicObject) {
            DynamicObject value = (DynamicObject) newValue;
            // Cached before setting the application, so a following bizAppChange with the same
            // application sees a match and keeps the business object.
            pageCache.put("bizappid.id", value.getString("bizappid.id"));
            model.setValue(CONTROL_APPLICATION, value.get("bizappid.id"));
        }
    }

    /**
     * 双语切换的缓存控制
     *
     * @param oldValue
     * @param newValue
     */
    public void langChange(String oldValue, String newValue) {
        // A blank old value means no language was selected before, so there is no editor content
        // to save.
        if (StringUtils.isBlank(oldValue)) {
            return;
        }
        // The current editor text must be cached under the old language before the new language's
        // text replaces it; otherwise the edits are lost.
        String content = getTextValue();
        saveChangeContentCache(oldValue, content);
        // Shows whatever is cached under the new language's key.
        setTextValue(newValue);
        // 切换语言后可关闭页面不提示
        model.setDataChanged(false);
    }

    /**
     * 保存时将富文本实际内容放到长文本字段上
     */
    public void setRichTextToLongText(BeforeDoOperationEventArgs args) {
        // Only the "save" operation is handled; other operations pass through unchanged.
        FormOperate save = (FormOperate) args.getSource();
        String operateKey = save.getOperateKey();
        if ("save".equals(operateKey)) {
            // Cancels the save; isEmpty has already shown the message.
            if (!checkMustInput()) {
                args.setCancel(true);
                return;
            }
            String linkType = (String) model.getValue(LINK_TYPE);
            if (RICH_TEXT.equals(linkType)) {
                RichTextEditor richtexteditorap = this.view.getControl(RICH_TEXT_EDITOR_AP);
                LargeTextEdit richtextdata = this.view.getControl(RICH_TEXT_DATA);
                String tagFieldKey = richtextdata.getTagFieldKey();
                // The editor's current text, that of the displayed language, goes into the
                // rich-text field's tag field. Both URL fields are cleared so only one link type's
                // data is stored.
                String text = richtexteditorap.getText();
                this.model.setValue(tagFieldKey, text);
                this.model.setValue(CONTROL_URL_LINK, "");
                OrmLocaleValue value = (OrmLocaleValue) model.getValue(CONTROL_URL_LINK_L);
                value.clear();
                model.setValue(CONTROL_URL_LINK_L, value);
            } else if (URL_LINK.equals(linkType)) {
                LargeTextEdit richtextdata = this.view.getControl(RICH_TEXT_DATA);
                String tagFieldKey = richtextdata.getTagFieldKey();
                // For URL type, the rich-text tag field is blanked instead.
                model.setValue(tagFieldKey, "");
            }
            // Every save sets helptype to "1" and the status to "C", so a saved page must be
            // enabled again before it is shown as enabled.
            model.setValue("helptype", "1");
            // 保存的数据状态为已禁用
            model.setValue(ON_STATUS, STATUS_DOWN);
        }
    }

    /**
     * 保存数据前的必填字段校验，主要用于校验多语文本
     */
    private boolean checkMustInput() {
        // 先将当前语言页面上的内容保存到缓存
        String sysLang = (String) model.getValue(INTE_SYSLANG);
        // Caches the editor's text under the selected language first; otherwise edits made since
        // the last language switch would miss both this check and afterDoOperation.
        saveChangeContentCache(sysLang, getTextValue());
        String linkType = (String) model.getValue(LINK_TYPE);
        boolean richType = RICH_TEXT.equals(linkType);
        boolean urlType = URL_LINK.equals(linkType);
        OrmLocaleValue title = (OrmLocaleValue) model.getValue("mulititle");
        // For each enabled language, title and content must be both filled or both blank. The
        // first mismatch shows one message and stops the loop.
        List<EnabledLang> enabledLangs = InteServiceHelper.getMultiLangEnabledLang();
        for (EnabledLang lang : enabledLangs) {
            String langNum = lang.getNumber();
            String titleValue = title.get(langNum);
            if (richType) {
                // Content comes from the page cache, because the editor holds only the displayed
                // language.
                String content = pageCache.getBigObject(langNum + CONTENT_CACHE);
                String name = ResManager.loadKDString("富文本内容", "CustomHelpPlugin_2",
                        BOS_PORTAL_PLUGIN, new Object[0]);
                if (isEmpty(titleValue, content, lang.getName(), name)) {
                    return false;
                }
            } else if (urlType) {
                // URL content is read per language from the multilingual link field.
                OrmLocaleValue link = (OrmLocaleValue) model.getValue(CONTROL_URL_LINK_L);
                String linkValue = link.get(langNum);
                String name = ResManager.loadKDString("URL链接", "CustomHelpPlugin_3",
                        BOS_PORTAL_PLUGIN, new Object[0]);
                if (isEmpty(titleValue, linkValue, lang.getName(), name)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true and shows a tip when exactly one of title and content is blank. Example: an
     * English title "Help" with a blank URL asks for the English URL link. If both are blank it
     * returns false and the language is skipped.
     */
    private boolean isEmpty(String title, String content, String lang, String fieldName) {
        if (StringUtils.isNotBlank(content) && StringUtils.isBlank(title)) {
            String msg = String.format(ResManager.loadKDString("请填写%1$s的“标题”。",
                    "CustomHelpPlugin_0", BOS_PORTAL_PLUGIN, new Object[0]), lang);
            view.showTipNotification(msg);
            return true;
        } else if (StringUtils.isNotBlank(title) && StringUtils.isBlank(content)) {
            String msg = String.format(ResManager.loadKDString("请填写%1$s语言的%2$s。",
                    "CustomHelpPlugin_1", BOS_PORTAL_PLUGIN, new Object[0]), lang, fieldName);
            view.showTipNotification(msg);
            return true;
        }
        return false;
    }

    /**
     * 所属对象下拉树默认值问题
     *
     * @param event
     */
    public void bizObjBeforeF7Select(BeforeF7SelectEvent event) {
        // Roots the business-object tree at the chosen application's id so the picker opens under
        // that application.
        String value = pageCache.get("busobject_newValue");
        if (!StringUtils.isBlank(value)) {
            event.getFormShowParameter().setCustomParam("treeRootNodeId", value);
        }
    }

    /**
     * 已启用下关闭不提示
     *
     * @param e
     */
    public void beforeClosed(BeforeClosedEvent e) {
        // Enabled pages are read-only, so closing skips the unsaved-changes check.
        if (STATUS_ON.equals(model.getValue(ON_STATUS))) {
            e.setCheckDataChange(false);
        }
    }

    /**
     * 保存操作后的后台额外操作
     *
     * @param args
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Enable and disable on the form are handled first; only a successful save goes to the
        // branch that rewrites the content rows.
        String itemKey = args.getOperateKey();
        // 启用/禁用状态，需要重新保存数据状态为启用/禁用
        if (OP_STATUS_UP.equals(itemKey) || OP_STATUS_DOWN.equals(itemKey)) {
            DynamicObject dynamicObject = getDynamicObject();
            // getDynamicObject has already prompted to save when the page has no id.
            if (null == dynamicObject) {
                return;
            }
            checkStatusAndSave(dynamicObject, itemKey);
            // Reloads the form so the new status and editability show.
            view.invokeOperation(REFRESH);
        } else if ("save".equals(itemKey) && args.getOperationResult() != null
                && args.getOperationResult().isSuccess()) {
            String linkType = (String) this.model.getValue(LINK_TYPE);
            Long id = (Long) this.model.getValue("id");
            // All existing language rows are deleted first, so cleared languages do not survive.
            // For URL type the method stops after the delete, leaving no rows.
            DeleteServiceHelper.delete(
                    CUSTOM_HELP_CONTENT_LANG,
                    new QFilter[]{new QFilter("custom_help_id", "=", id)});
            if (!RICH_TEXT.equals(linkType)) {
                return;
            }
            // One row per cached language, skipping blank content; an empty set leads to saving an
            // empty array.
            Set<String> langSet = this.getCacheSet(INTE_SYSLANG_CACHE);
            List<DynamicObject> datas = new ArrayList<>(langSet.size());
            langSet.forEach(
                    key -> {
                        String data = pageCache.getBigObject(key + CONTENT_CACHE);
                        if (StringUtils.isNotBlank(data)) {
                            DynamicObject object = BusinessDataServiceHelper
                                    .newDynamicObject(CUSTOM_HELP_CONTENT_LANG);
                            object.set("custom_help_id", id);
                            object.set("localeid", key);
                            object.set("content_tag", data);
                            datas.add(object);
                        }
                    });
            SaveServiceHelper.save(datas.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 如果是启用/禁用状态，重新设置数据状态
     *
     * @param dynamicObject
     * @param itemKey
     */
    private void checkStatusAndSave(DynamicObject dynamicObject, String itemKey) {
        // Defaults to the enable message and is replaced for disable.
        String msg = ResManager.loadKDString("启用成功。", "CustomHelpListPlugin_2",
                BOS_PORTAL_PLUGIN, new Object[0]);
        if (OP_STATUS_UP.equals(itemKey)) {
            // A page already in the target status gets a tip and is not saved.
            if (STATUS_ON.equals(dynamicObject.get(ON_STATUS))) {
                view.showTipNotification(ResManager.loadKDString("数据已启用，无需重复启用。",
                        "CustomHelpListPlugin_4", BOS_PORTAL_PLUGIN, new Object[0]));
                return;
            }
            dynamicObject.set(ON_STATUS, STATUS_ON);
        }
        if (OP_STATUS_DOWN.equals(itemKey)) {
            if (STATUS_DOWN.equals(dynamicObject.get(ON_STATUS))) {
                view.showTipNotification(ResManager.loadKDString("数据已禁用，无需重复禁用。",
                        "CustomHelpListPlugin_5", BOS_PORTAL_PLUGIN, new Object[0]));
                return;
            }
            dynamicObject.set(ON_STATUS, STATUS_DOWN);
            msg = ResManager.loadKDString("禁用成功。", "CustomHelpListPlugin_3",
                    BOS_PORTAL_PLUGIN, new Object[0]);
        }
        SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
        view.showSuccessNotification(msg);
    }

    /**
     * 获取当前单据数据，未保存时提示
     *
     * @return
     */
    private DynamicObject getDynamicObject() {
        Object id = this.model.getValue("id");
        // An unsaved page has an empty id or 0L.
        if (ObjectUtils.isEmpty(id) || id.equals(0L)) {
            view.showTipNotification(ResManager.loadKDString("请先保存单据。",
                    "CustomHelpListPlugin_7", BOS_PORTAL_PLUGIN, new Object[0]));
            return null;
        }
        // Loads the stored record rather than the form's model, so only the status changes are
        // saved.
        return BusinessDataServiceHelper.loadSingleFromCache(id, CUSTOM_HELP_PAGE_LIST);
    }

    /**
     * 获取多语种
     *
     * @return 返回默认的主语言编码
     */
    private String getIntLang() {
        // Refills the combo with the enabled languages on each binding and selects the request
        // language, which is also returned.
        ComboEdit sysLangEdit = (ComboEdit) view.getControl(INTE_SYSLANG);
        List<EnabledLang> enabledLangs = InteServiceHelper.getMultiLangEnabledLang();
        List<ComboItem> comboItemList = new ArrayList<>(enabledLangs.size());
        String defValue = RequestContext.get().getLang().name();
        for (EnabledLang enabledLang : enabledLangs) {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(enabledLang.getNumber());
            comboItem.setCaption(new LocaleString(enabledLang.getName()));
            comboItemList.add(comboItem);
        }
        model.setValue(INTE_SYSLANG, defValue);
        sysLangEdit.setComboItems(comboItemList);
        return defValue;
    }

    /**
     * 设置双语的内容
     *
     * @param defaultLang
     */
    private void setContext(String defaultLang) {
        Long id = (Long) model.getValue("id");
        // An unsaved page has no stored rows, so the cache starts empty until checkMustInput or
        // langChange fills it.
        if (null == id || id == 0L) {
            /* 单据详情未保存的场景 */
            return;
        }
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper
                .loadFromCache(CUSTOM_HELP_CONTENT_LANG, new QFilter[]{
                        new QFilter("custom_help_id", "=", id)
                });
        // Without per-language rows, the legacy tag content is shown and cached as zh_CN, even
        // when another language is selected in the combo.
        if (objectMap.isEmpty()) {
            putCacheSet(INTE_SYSLANG_CACHE, Lang.zh_CN.name());
            RichTextEditor richtexteditorap = this.view.getControl(RICH_TEXT_EDITOR_AP);
            LargeTextEdit richtextdata = this.view.getControl(RICH_TEXT_DATA);
            String tagFieldKey = richtextdata.getTagFieldKey();
            Object value1 = this.model.getValue(tagFieldKey);
            String text = (null == value1) ? "" : String.valueOf(value1);
            richtexteditorap.setText(text);
            pageCache.putBigObject(Lang.zh_CN.name() + CONTENT_CACHE, text);
            return;
        }
        // Every stored language is cached, but only the row matching the default language is
        // shown. If none matches, the editor keeps its content.
        for (Map.Entry<Object, DynamicObject> objectEntry : objectMap.entrySet()) {
            DynamicObject value = objectEntry.getValue();
            initContentValue(defaultLang, value);
        }
    }

    /**
     * 多语种内容初始化
     *
     * @param defaultLang 默认显示的
     * @param value
     */
    private void initContentValue(String defaultLang, DynamicObject value) {
        String localeid = value.getString("localeid");
        String content = value.getString("content_tag");
        // Old and new values are the same here, so the language is both recorded in the set and
        // used as the cache key.
        saveMutLangContentCache(localeid, localeid, content);
        if (defaultLang.equals(localeid)) {
            setTextValueByDB(content);
        }
    }

    /**
     * 保存多语下拉框的操作
     *
     * @param oldValue
     * @param newValue
     * @param contentFromPage
     */
    private void saveMutLangContentCache(String oldValue, String newValue, String contentFromPage) {
        // The language is always recorded, but content is cached only when non-blank, so a blank
        // value keeps any earlier cached text.
        putCacheSet(INTE_SYSLANG_CACHE, newValue);
        if (StringUtils.isNotBlank(contentFromPage)) {
            pageCache.putBigObject(oldValue + CONTENT_CACHE, contentFromPage);
        }
    }

    /**
     * 设置富文本控件内容
     *
     * @param value
     */
    private void setTextValueByDB(String value) {
        RichTextEditor richTextEditor = this.view.getControl(RICH_TEXT_EDITOR_AP);
        richTextEditor.setText(value);
    }

    /**
     * Reads, adds to and rewrites the JSON set; duplicates collapse, so adding "en_US" to
     * {"zh_CN"} gives both.
     */
    private void putCacheSet(String key, String value) {
        String propertyCache = pageCache.get(key);
        Set<String> property;
        if (propertyCache != null) {
            property = SerializationUtils.fromJsonString(propertyCache, Set.class);
        } else {
            property = new HashSet<>();
        }
        property.add(value);
        pageCache.put(key, SerializationUtils.toJsonString(property));
    }

    /**
     * Returns an empty immutable set when nothing is cached; callers only iterate over it.
     */
    private Set<String> getCacheSet(String key) {
        String propertyCache = pageCache.get(key);
        if (propertyCache != null) {
            return SerializationUtils.fromJsonString(propertyCache, Set.class);
        }
        return Collections.emptySet();
    }

    /**
     * Unlike saveMutLangContentCache, this stores blank content too, so clearing the editor
     * overwrites earlier cached text.
     */
    private void saveChangeContentCache(String key, String contentFromPage) {
        this.putCacheSet(INTE_SYSLANG_CACHE, key);
        pageCache.putBigObject(key + CONTENT_CACHE, contentFromPage);
    }

    private String getTextValue() {
        RichTextEditor richTextEditor = this.view.getControl(RICH_TEXT_EDITOR_AP);
        return richTextEditor.getText();
    }

    private void setTextValue(String newValue) {
        // The cached value is passed to the editor as it is, with no fallback when nothing was
        // cached for that language.
        String bigObject = pageCache.getBigObject(newValue + CONTENT_CACHE);
        this.setTextValueByDB(bigObject);
    }
}
