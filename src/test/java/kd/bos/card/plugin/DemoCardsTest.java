package kd.bos.card.plugin;

import static kd.bos.standin.Runs.has;
import static kd.bos.standin.Runs.run;

import java.util.List;

import org.junit.jupiter.api.Test;

class DemoCardsTest {
    @Test
    void contractTrendDrawsNineMonths() throws Exception {
        List<String> lines = run("form", "bos_card_demo_contracttrend", "--user", "2");
        has(lines, "[bos_card_demo_contracttrend] handlechart x: [1, 2, 3, 4, 5, 6, 7, 8, 9] y: 合同趋势=[10.0, 8.0, 12.0, 16.0, 19.0, 22.0, 16.0, 19.0, 26.0]");
    }

    @Test
    void pieChartDrawsThreeExpenseSlicesUnderItsTitle() throws Exception {
        List<String> lines = run("form", "bos_card_demo_pie", "--user", "2");
        has(lines, "[bos_card_demo_pie] handlechart title: ¥1,280 slices: 报表总额=[差旅=400, 办公用品=1000, 其他=600]");
    }

    @Test
    void profitAndLossComparesTwoPeriodsPerAssetType() throws Exception {
        List<String> lines = run("form", "bos_card_demo_profitandloss", "--user", "2");
        has(lines, "[bos_card_demo_profitandloss] handlechart x: [房屋及建筑物, 运输设备, 电子设备, 机器及电器设备, 家具] y: 2017年8月=[4200.0, 3000.0, 6500.0, 5500.0, 4800.0] 2018年8月=[7000.0, 4000.0, 3500.0, 3500.0, 3800.0]");
    }

    @Test
    void yzjCardSendsFiveTilesToTheClient() throws Exception {
        List<String> lines = run("form", "bos_card_demo_yzj", "--user", "2");
        has(lines, "[bos_card_demo_yzj] client action u {\"data\":["
                + "{\"labelap\":{\"text\":\"客户至上，用心服务，金蝶AI总经理张明给您的亲笔信\"},\"imageap2\":{\"imageKey\":\"/private/subscribe_pic1.png\"}},"
                + "{\"labelap\":{\"text\":\"致敬每一位勇敢拥抱数字化浪潮的人\"},\"imageap2\":{\"imageKey\":\"/private/subscribe_pic2.png\"}},"
                + "{\"labelap\":{\"text\":\"金蝶无限可能企业数字化转型高峰论坛\"},\"imageap2\":{\"imageKey\":\"/private/wuxiankeneng.png\"}},"
                + "{\"labelap\":{\"text\":\"金蝶国际涨逾12%，独角兽再发力\"},\"imageap2\":{\"imageKey\":\"/private/kingdee_dasha.png\"}},"
                + "{\"labelap\":{\"text\":\"千万财务人共建财务新世界，金蝶AI社区成就头号玩家\"},\"imageap2\":{\"imageKey\":\"/private/player.png\"}}],"
                + "\"k\":\"lbtap\"}");
    }
}
