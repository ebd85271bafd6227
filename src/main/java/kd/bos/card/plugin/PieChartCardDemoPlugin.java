/*
 * Fills the "handlechart" pie chart of a portal card with a fixed three-slice expense breakdown.
 * After the parent's afterCreateNewData, it creates one series, loads its slices from
 * getDefaultProfitData, then sets title, legend and series layout through property values. Labels
 * on the slices and their guide lines are hidden, so the legend is the only key to the colours.
 */
package kd.bos.card.plugin;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;

public class PieChartCardDemoPlugin extends DemoCardPlugin {
    private static final String SYSTERM_TYPE = "bos-portal-plugin";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        PieChart pieChart = this.getControl("handlechart");
        PieSeries series = pieChart.createPieSeries(ResManager.loadKDString("报表总额", "PieChartCardDemoPlugin_0", SYSTERM_TYPE, new Object[0]));
        ItemValue[] items = getDefaultProfitData();
        series.setData(items);
        // The title is a literal string; nothing here computes it from the slice amounts.
        pieChart.setName(new LocaleString("¥1,280"));
        pieChart.setShowTitle(true);
        pieChart.setShowLegend(true);
        pieChart.setLegendPropValue("left", "center");
        pieChart.setLegendPropValue("bottom", 0);
        pieChart.setLegendPropValue("itemWidth",10);
        pieChart.setLegendPropValue("itemHeight",10);
        pieChart.setTitlePropValue("left", "center");
        pieChart.setTitlePropValue("top", "31%");
        //设置标题样式
        Map<String, Object> map= new HashMap<String,Object>(8);
        map.put("color","#7F93BC");
        map.put("fontSize",20);
        map.put("fontWeight","lighter");
        pieChart.setTitlePropValue("textStyle",map);
        // With an inner radius of 50% and an outer radius of 70% the pie is drawn as a ring;
        // centring it 38% down leaves room for the legend pinned to the bottom.
        series.setRadius("50%", "70%");
        series.setCenter("50%", "38%");

        //设置扇区的label是否显示
        map= new HashMap<String,Object>(8);
        Map<String, Object> normalMap = new HashMap<String,Object>(8);
        normalMap.put("show", Boolean.FALSE);
        map.put("normal", normalMap);
        series.setPropValue("label",map);

        //设置扇区的label 上的视觉引导线是否显示
        map= new HashMap<String,Object>(8);
        normalMap = new HashMap<String,Object>(8);
        normalMap.put("show", Boolean.FALSE);
        map.put("normal", normalMap);
        series.setPropValue("labelLine",map);
    }

    private ItemValue[] getDefaultProfitData() {
        ItemValue[] items = new ItemValue[3];
        // Each ItemValue holds a localized name, an amount and a slice colour; amounts 400, 1000
        // and 600 give shares of 20%, 50% and 30% of the total 2000.
        ItemValue item1 = new ItemValue(ResManager.loadKDString("差旅","PieChartCardDemoPlugin_1", SYSTERM_TYPE, new Object[0]), new BigDecimal(400),"#648CF9");
        items[0] = item1;
        ItemValue item2 = new ItemValue(ResManager.loadKDString("办公用品","PieChartCardDemoPlugin_2", SYSTERM_TYPE, new Object[0]), new BigDecimal(1000),"#48A4F6");
        items[1] = item2;
        ItemValue item3 = new ItemValue(ResManager.loadKDString("其他","PieChartCardDemoPlugin_3", SYSTERM_TYPE, new Object[0]), new BigDecimal(600),"#CBD9FB");
        items[2] = item3;
        return items;
    }
}
