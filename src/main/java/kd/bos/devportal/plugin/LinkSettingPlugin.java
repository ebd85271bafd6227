/*
 * Form plugin for a dialog that edits a list of links in an entry grid. The opening form passes in
 * the current links, and the dialog hands the edited list back to it. On new data it fills one row
 * per element of the linkData custom parameter. On the donothing operation it first checks that
 * every row has a multilingual name and a URL, then returns the entry collection to the opener
 * under value.linkData and closes. A URL that does not start with http only raises a tip, and the
 * value is kept.
 */
package kd.bos.devportal.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class LinkSettingPlugin extends AbstractFormPlugin {
    private static final String ENTRY_KEY = "linkentry";
    private static final String COL_LINKNAME = "linkname";
    private static final String COL_MULILANGLINKNAME = "mulilanglinkname";
    private static final String COL_LINKURL = "linkurl";
    
    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    public static final String GOTOPARAM_LABELAP = "gotoparam_labelap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(GOTOPARAM_LABELAP);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        // linkData is a list of maps keyed by linkname, mulilanglinkname and linkurl; when it is
        // null or empty the entry is left as created.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> linkDatas = (List<Map<String, Object>>)getView().getFormShowParameter().getCustomParam("linkData");
        if(CollectionUtils.isNotEmpty(linkDatas)) {
            getModel().clearNoDataRow();
            linkDatas.forEach(linkMap -> {
                String linkName = (String)linkMap.get(COL_LINKNAME);
                int rowIndex = getModel().createNewEntryRow(ENTRY_KEY);
                getModel().setValue(COL_LINKNAME, linkName, rowIndex);
                // The multilingual name falls back to the plain link name when no usable locale
                // map is given.
                getModel().setValue(COL_MULILANGLINKNAME,getLocaleString(linkMap.get(COL_MULILANGLINKNAME), linkName), rowIndex);
                getModel().setValue(COL_LINKURL, linkMap.get(COL_LINKURL), rowIndex);
            });
        }
    }
    
    /**
     * A non-empty map is turned into a LocaleString through a JSON round trip. Anything else,
     * whether null, an empty map or a plain string, yields a LocaleString built from defaultValue,
     * which is null when the link map had no linkname.
     */
    private ILocaleString getLocaleString(Object localeStr,String defaultValue){
        ILocaleString localeData = null;
        if (localeStr instanceof Map && ((Map<?, ?>) localeStr).size() > 0) {
            localeData = (ILocaleString) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(localeStr), LocaleString.class);
        } else {
            localeData = new LocaleString(defaultValue);
        }
        return localeData;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        Object source = evt.getSource();
        // Validation runs only for the Donothing operation, the one whose completion returns data
        // in afterDoOperation; cancelling it here stops that return.
        if(source instanceof Donothing) {
            DynamicObjectCollection dyObjs = getModel().getEntryEntity(ENTRY_KEY);
            if(CollectionUtils.isEmpty(dyObjs)){
                return;
            }
            for (DynamicObject dyObj : dyObjs) {
                ILocaleString linkMulilangName = dyObj.getLocaleString(COL_MULILANGLINKNAME);
                String linkUrl = dyObj.getString(COL_LINKURL);
                // A name counts as missing when the object is null or its getLocaleValue is empty.
                boolean isMulilangEmpty = linkMulilangName == null || StringUtils.isEmpty(linkMulilangName.getLocaleValue());
                if (isMulilangEmpty || StringUtils.isEmpty(linkUrl)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请填写链接名称和链接地址。", "LinkSettingPlugin_0", BOS_PORTAL_PLUGIN));
                    // The first incomplete row shows the tip, cancels the operation and stops the
                    // loop, so the dialog stays open for editing.
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String opKey = evt.getOperateKey();
        if("donothing".equals(opKey)){
            Map<String, Object> para = new HashMap<>(0);
            Map<String, Object> data = new HashMap<>(0);
            DynamicObjectCollection collection = getModel().getEntryEntity(ENTRY_KEY);
            // The entry rows are handed back as the collection itself, nested as value.linkData in
            // the returned map.
            data.put("linkData", collection);
            para.put("value", data);
            this.getView().returnDataToParent(para);
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if(COL_LINKURL.equals(e.getProperty().getName())){
            // Only the first change in the set is checked; the check just warns and never clears
            // or rejects the entered URL.
            String linkUrl = (String) e.getChangeSet()[0].getNewValue();
            // Lower-casing with the English locale lets HTTP or Https pass as well, and any text
            // that begins with http is accepted.
            if(StringUtils.isNotEmpty(linkUrl) && !linkUrl.toLowerCase(Locale.ENGLISH).startsWith("http")){
                this.getView().showTipNotification(ResManager.loadKDString("请填写包含http或https的完整链接，例：https://www.sample.example","LinkSettingPlugin_1",BOS_PORTAL_PLUGIN));
            }
        }
    }
}
