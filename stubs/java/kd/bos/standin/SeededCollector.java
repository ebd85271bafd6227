// The collector the host stand-in hands in through ServiceLoader: it returns the data a run gives it, the
// "collect" settings ("batch": a list of records, "data": one record).
package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.portal.datalog.service.IDataCollectService;

public class SeededCollector implements IDataCollectService {
    @Override
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> collectBatchData() {
        Object batch = Store.settings("collect").get("batch");
        return batch == null ? null : new ArrayList<>((List<Map<String, Object>>) batch);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> collectData() {
        Object data = Store.settings("collect").get("data");
        return data == null ? null : new HashMap<>((Map<String, Object>) data);
    }
}
