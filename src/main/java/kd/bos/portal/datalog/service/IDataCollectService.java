package kd.bos.portal.datalog.service;

import java.util.List;
import java.util.Map;

/**
 * 数据采集扩展
 * A collector the platform finds through ServiceLoader; the collection schedule posts what it
 * returns.
 */
public interface IDataCollectService {

    List<Map<String, Object>> collectBatchData();

    Map<String, Object> collectData();
}
