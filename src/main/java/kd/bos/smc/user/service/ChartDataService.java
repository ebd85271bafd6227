package kd.bos.smc.user.service;

import java.util.List;
import java.util.Map;

/**
 * 折线图数据
 * The values of a chart over a period, keyed by day (yyyy-MM-dd).
 */
public interface ChartDataService {

    List<Integer> getXdata(DateRangeDTO dateRangeDTO);

    Map<String, Number> getYdata(DateRangeDTO dateRangeDTO);
}
