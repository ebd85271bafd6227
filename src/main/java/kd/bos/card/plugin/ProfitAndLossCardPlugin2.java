/*
 * Fills the "handlechart" bar chart of a portal card, comparing two fixed periods across five
 * asset categories. After the parent's afterCreateNewData, it clears the chart and builds the
 * category x axis. It then builds the value y axis and both bar series, styles and binds them, and
 * finally sets margins and legend marker size. Each series gets its colour as a JavaScript
 * gradient expression held in a string, and registers the key path to that string with
 * addFuncPath. Both data arrays need one value per x category.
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
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;

public class ProfitAndLossCardPlugin2 extends DemoCardPlugin {
    private static final String SYSTERM_TYPE = "bos-portal-plugin";
    private static final String COLOR = "color";
    private static final String NORMAL = "normal";
    private static final String ITEMSTYLE = "itemStyle";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        HistogramChart customchart = this.getControl("handlechart");
        // Cleared first so that only the axes and series created below are on the chart.
        customchart.clearData();

        this.setHandlechartXaxisTick(customchart);

        this.setHandleChartData(customchart);
        customchart.setMargin(Position.right, "80px");
        customchart.setMargin(Position.top, "30px");

        customchart.setLegendPropValue("itemWidth",10);
        customchart.setLegendPropValue("itemHeight",10);


    }


    private Axis setHandlechartXaxisTick(HistogramChart customchart) {

        Axis xaxis = customchart.createXAxis(ResManager.loadKDString("(类型)","ProfitAndLossCardPlugin2_0", SYSTERM_TYPE, new Object[0]), AxisType.category);


        List<String> xDimensions = new ArrayList<>();
        xDimensions.add(ResManager.loadKDString("房屋及建筑物","ProfitAndLossCardPlugin2_1", SYSTERM_TYPE, new Object[0]));
        xDimensions.add(ResManager.loadKDString("运输设备","ProfitAndLossCardPlugin2_2", SYSTERM_TYPE, new Object[0]));
        xDimensions.add(ResManager.loadKDString("电子设备","ProfitAndLossCardPlugin2_3", SYSTERM_TYPE, new Object[0]));
        xDimensions.add(ResManager.loadKDString("机器及电器设备","ProfitAndLossCardPlugin2_4", SYSTERM_TYPE, new Object[0]));
        xDimensions.add(ResManager.loadKDString("家具","ProfitAndLossCardPlugin2_5", SYSTERM_TYPE, new Object[0]));
        // The five categories match by position the five values in each of getHandleChartData and
        // getHandleChartData2.
        xaxis.setCategorys(xDimensions);
        xaxis.setPosition(Position.bottom);
        xaxis.setPropValue("nameGap", "10");

        // The axis name gets a four-number padding of 0, 0, -25, 0 under nameTextStyle, together
        // with the nameGap of 10 set above.
        Map map = new HashMap();
        int[] aa = new int[4];
        aa[0] = 0;
        aa[1] = 0;
        aa[2] = -25;
        aa[3] = 0;
        map.put("padding",aa);
        xaxis.setPropValue("nameTextStyle", map);


        //设置隐藏刻度，interval为0才有效果
        Map<String, Object> axisTick = new HashMap<String, Object>();
        axisTick.put("interval", 0);
        axisTick.put("show", false);
        xaxis.setPropValue("axisTick", axisTick);
        setLineColor(xaxis,"#999999");
        return xaxis;

    }

    private void setHandleChartData(HistogramChart customchart) {

        // The y axis name gets a nameGap of 5 and its own padding of 0, 0, 5, -30 under
        // nameTextStyle.
        Axis taskNumberAxis = customchart.createYAxis(ResManager.loadKDString("(元)","ProfitAndLossCardPlugin2_6", SYSTERM_TYPE, new Object[0]), AxisType.value);

        taskNumberAxis.setPropValue("nameGap", "5");
        Map map = new HashMap();
        int[] aa = new int[4];
        aa[0] = 0;
        aa[1] = 0;
        aa[2] = 5;
        aa[3] = -30;
        map.put("padding",aa);
        taskNumberAxis.setPropValue("nameTextStyle", map);

        //柱状图1
        BarSeries expireSeries = customchart.createBarSeries(ResManager.loadKDString("2017年8月","ProfitAndLossCardPlugin2_7", SYSTERM_TYPE, new Object[0]));
        // Both series use a fixed 20px bar width and a 2000 animation duration, so the bars look
        // alike and differ only by colour.
        expireSeries.setBarWidth("20px");
        expireSeries.setAnimationDuration(2000);
        Double[] handleTaskData = this.getHandleChartData();
        expireSeries.setData(handleTaskData);
        map = new HashMap();
        Map normap =  new HashMap();
        // The colour value is JavaScript source text building a gradient from #6DDBDC at offset 0
        // to #5CC0DA at offset 1, not a plain colour code.
        map.put(COLOR,"new echarts.graphic.LinearGradient(0, 0, 0, 1, [{\"offset\": 0,\"color\": '#6DDBDC'}, {\"offset\": 1, \"color\": '#5CC0DA'}])");
        normap.put(NORMAL,map);
        //设置渐变色
        expireSeries.setPropValue(ITEMSTYLE,normap);
        //把path加入
        ArrayList list = new ArrayList();
        list.add(ITEMSTYLE);
        list.add(NORMAL);
        list.add(COLOR);
        // The path itemStyle, normal, color must match exactly the nesting built in normap and
        // passed to setPropValue; if the keys differ, the path no longer points at the gradient
        // string.
        expireSeries.addFuncPath(list);

        expireSeries.setLabel(null);

        //柱状图2
        BarSeries expireSeries2 = customchart.createBarSeries(ResManager.loadKDString("2018年8月","ProfitAndLossCardPlugin2_8", SYSTERM_TYPE, new Object[0]));
        expireSeries2.setBarWidth("20px");
        expireSeries2.setAnimationDuration(2000);
        Double[] handleTaskData2 = this.getHandleChartData2();
        expireSeries2.setData(handleTaskData2);
        map = new HashMap();
        normap =  new HashMap();
        map.put(COLOR,"new echarts.graphic.LinearGradient(0, 0, 0, 1, [{\"offset\": 0,\"color\": '#7DBFFF'}, {\"offset\": 1, \"color\": '#568DFF'}])");
        normap.put(NORMAL,map);
        //设置渐变色
        expireSeries2.setPropValue(ITEMSTYLE,normap);
        //把path加入
        list = new ArrayList();
        list.add(ITEMSTYLE);
        list.add(NORMAL);
        list.add(COLOR);
        // A new list is built for this series with the same key path, matching the nesting of its
        // own normap.
        expireSeries2.addFuncPath(list);

        expireSeries2.setLabel(null);

        // Max 8000 with interval 2000 gives ticks at 0, 2000, 4000, 6000 and 8000; the largest
        // value in either series, 7000, fits under that cap.
        taskNumberAxis.setMax(8000);
        taskNumberAxis.setInterval(2000);

        Map<String, Object> axisTick = new HashMap<String, Object>();
        axisTick.put("show", false);
        taskNumberAxis.setPropValue("axisTick", axisTick);
        //分隔线样式
        Map<String, Object> splitLine = new HashMap<String, Object>();
        Map<String, Object> lineStyle = new HashMap<String, Object>();
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        taskNumberAxis.setPropValue("splitLine", splitLine);
        //y轴颜色
        setLineColor(taskNumberAxis,"#999999");
        customchart.setShowLegend(true);
        customchart.setLegendAlign(XAlign.right, YAlign.top);
        customchart.setShowTooltip(true);
        // Called last, after both axes, both series, their data and all styles are set.
        customchart.bindData(null);
    }



    /**
     * First-period values in x category order, e.g. 4200 for the first category and 4800 for the
     * fifth.
     */
    private Double[] getHandleChartData() {
        return new Double[]{4200d, 3000d, 6500d, 5500d, 4800d};
    }

    /**
     * Second-period values in the same category order, e.g. 7000 for the first category against
     * 4200 in the first series.
     */
    private Double[] getHandleChartData2() {
        return new Double[]{7000d, 4000d, 3500d, 3500d, 3800d};
    }

    /**
     * Nests the colour as lineStyle.color under the axis "axisLine" property; both axes here pass
     * #999999.
     */
    private void setLineColor(Axis axix, String color) {
        Map<String, Object> axisLineMap = new HashMap<String, Object>();
        Map<String, Object> lineStyleMap = new HashMap<String, Object>();
        lineStyleMap.put("color", color);
        axisLineMap.put("lineStyle", lineStyleMap);
        axix.setPropValue("axisLine", axisLineMap);
    }

}
