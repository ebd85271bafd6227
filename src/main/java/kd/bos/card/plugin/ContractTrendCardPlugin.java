/*
 * Fills the "handlechart" line chart of a portal card with a fixed nine-month contract trend
 * shaded under the line. After the parent's afterCreateNewData, it clears the chart and builds the
 * category x axis for months 1 to 9. It then builds the value y axis and the single series, binds
 * them, and finally sets the right and top margins. Both axes use setLineColor for their grey axis
 * line. The data is hard-coded in getHandleChartData and needs one value per x category.
 */
package kd.bos.card.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.BindingContext;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.GradientItem;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;

public class ContractTrendCardPlugin extends DemoCardPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        PointLineChart customchart = this.getControl("handlechart");
        // Cleared first so that the axes and series created below are the only ones on the chart.
        customchart.clearData();

        this.setHandlechartXaxisTick(customchart);

        this.setHandleChartData(customchart);

        customchart.setMargin(Position.right,"100px");
        customchart.setMargin(Position.top,"30px");
    }

    private Axis setHandlechartXaxisTick(PointLineChart customchart) {
        Axis xaxis = customchart.createXAxis(ResManager.loadKDString("月","ContractTrendCardPlugin_0", "bos-portal-plugin",new Object[0]), AxisType.category);

        List<String> xDimensions = new ArrayList<>();
        xDimensions.add("1");
        xDimensions.add("2");
        xDimensions.add("3");
        xDimensions.add("4");
        xDimensions.add("5");
        xDimensions.add("6");
        xDimensions.add("7");
        xDimensions.add("8");
        xDimensions.add("9");
        // The nine categories match by position the nine values from getHandleChartData; if either
        // count changes, points no longer line up with months.
        xaxis.setCategorys(xDimensions);
        //设置隐藏刻度，interval为0才有效果
        Map<String, Object> axisTick = new HashMap<String, Object>();
        axisTick.put("interval", 0);
        axisTick.put("show", false);
        xaxis.setPropValue("axisTick", axisTick);
        //x轴颜色
        setLineColor(xaxis,"#999999");
        return xaxis;
    }

    private void setHandleChartData(PointLineChart customchart) {
        // The y axis is created with no name, so only tick values label it.
        Axis taskNumberAxis = customchart.createYAxis(null, AxisType.value);
        LineSeries expireSeries = customchart.createSeries(ResManager.loadKDString("合同趋势","ContractTrendCardPlugin_1", "bos-portal-plugin",new Object[0]));
        List<GradientItem> items = new ArrayList<>();
        GradientItem item1 = new GradientItem();
        item1.setOffset(0);
        item1.setColor("#2BBFC1");
        items.add(item1);

        GradientItem item2 = new GradientItem();
        item2.setOffset(1);
        item2.setColor("#d6f3f2");
        items.add(item2);
        // The area under the line is filled from two gradient stops: offset 0 in the darker teal
        // and offset 1 in the pale teal.
        expireSeries.setAreaColor(0,0,0,1,items);
        Double[] handleTaskData = this.getHandleChartData();
        // Max 30 with interval 10 gives gridlines at 0, 10, 20 and 30; the largest sample value,
        // 26, stays under that fixed cap.
        taskNumberAxis.setMax(30);
        taskNumberAxis.setInterval(10);

        Map<String, Object> axisTick = new HashMap<String, Object>();
        axisTick.put("show", false);
        taskNumberAxis.setPropValue("axisTick", axisTick);
        expireSeries.setItemColor("#39bdb9");
        //分隔线样式
        Map<String, Object> splitLine = new HashMap<String, Object>();
        Map<String, Object> lineStyle = new HashMap<String, Object>();
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        taskNumberAxis.setPropValue("splitLine", splitLine);
        //y轴颜色
        setLineColor(taskNumberAxis,"#999999");
        expireSeries.setData(handleTaskData);
        customchart.setShowTooltip(true);
        // Called last, after both axes, the series, its data and all styles have been set.
        customchart.bindData(null);
    }

    private Double[] getHandleChartData() {
        // Nine values, one per month category in x axis order, e.g. 10 for month 1 and 26 for
        // month 9.
        return new Double[]{10d, 8d, 12d, 16d, 19d,22d,16d,19d,26d};
    }
    /**
     * Nests the colour as lineStyle.color under the axis "axisLine" property; both axes here pass
     * #999999.
     */
    private void setLineColor(Axis axix, String color){
        Map<String, Object> axisLineMap = new HashMap<String, Object>();
        Map<String, Object> lineStyleMap = new HashMap<String, Object>();
        lineStyleMap.put("color", color);
        axisLineMap.put("lineStyle", lineStyleMap);
        axix.setPropValue("axisLine", axisLineMap);
    }
}
