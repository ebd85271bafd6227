package kd.bos.card.plugin;

import static kd.bos.standin.Runs.has;
import static kd.bos.standin.Runs.run;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Checks that the contract-trend demo card, opened as user 2, hands its chart nine x points and
 * nine 合同趋势 values.
 */
class DemoCardsTest {
    @Test
    void contractTrendDrawsNineMonths() throws Exception {
        List<String> lines = run("form", "bos_card_demo_contracttrend", "--user", "2");
        has(lines, "[bos_card_demo_contracttrend] handlechart x: [1, 2, 3, 4, 5, 6, 7, 8, 9] y: 合同趋势=[10.0, 8.0, 12.0, 16.0, 19.0, 22.0, 16.0, 19.0, 26.0]");
    }
}
