package kd.bos.portal.model;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * One scheme package read from an import zip: its scripts by entry name (the live map the import removes
 * executed scripts from), its data-model XML, its app XML by entry name, and the card and layout table data by
 * file name.
 */
public class PortalSchemeImportData {

    private final Map<String, String> preInfo;
    private final List<String> dataModelList;
    private final List<Map<String, String>> appXMLList;
    private final Map<String, InputStream> pageSchemeInfo;

    public PortalSchemeImportData(Map<String, String> preInfo, List<String> dataModelList,
                                  List<Map<String, String>> appXMLList, Map<String, InputStream> pageSchemeInfo) {
        this.preInfo = preInfo;
        this.dataModelList = dataModelList;
        this.appXMLList = appXMLList;
        this.pageSchemeInfo = pageSchemeInfo;
    }

    public Map<String, String> getPreInfo() {
        return preInfo;
    }

    public List<String> getDataModelList() {
        return dataModelList;
    }

    public List<Map<String, String>> getAppXMLList() {
        return appXMLList;
    }

    public Map<String, InputStream> getPageSchemeInfo() {
        return pageSchemeInfo;
    }
}
