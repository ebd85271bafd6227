/*
 * Chart data source for online users: the y-axis values come from OnlineUserUtil.getYdata for the
 * given range, while getXdata returns null.
 */
package kd.bos.smc.user.service;

import java.util.List;
import java.util.Map;

import kd.bos.smc.user.plugin.OnlineUserUtil;

public class OnlineUserChartDataService implements ChartDataService {


    @Override
    public List<Integer> getXdata(DateRangeDTO dateRangeDTO) {
        return null;
    }

    @Override
    public Map<String, Number> getYdata(DateRangeDTO dateRangeDTO) {
        return OnlineUserUtil.getYdata(dateRangeDTO);
    }
}
