package kd.bos.portal.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;

/**
 * 卡片自定义过滤
 * A class a card config names to filter the bills the card counts. CardUtils makes one with
 * its public no-argument constructor, hands it the scheme's filters, the card's config, the page cache, the
 * view and the model, then asks it for its filter (getCustomFilter) or filters (getCustomFilterList).
 * Unless isReplaceSchemaFilter is true, the scheme's filters still apply alongside.
 */
public interface ICardCustomFilter {

    /** Whether the filter replaces the scheme's filters instead of adding to them. */
    boolean isReplaceSchemaFilter();

    void setSchemaFilter(List<QFilter> schemaFilter);

    void setConfigMap(Map<String, String> configMap);

    void setPageCache(IPageCache pageCache);

    void setFormView(IFormView formView);

    void setDataModel(IDataModel dataModel);

    QFilter getCustomFilter();

    List<QFilter> getCustomFilterList();
}
