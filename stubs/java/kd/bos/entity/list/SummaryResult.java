// Stand-in for the host platform's list summary: a summed field's total, kept with the field's precision.
package kd.bos.entity.list;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class SummaryResult {
    private final BigDecimal result;
    private final int scale;

    public SummaryResult(BigDecimal result, int scale) {
        this.result = result;
        this.scale = scale;
    }

    /** The total rounded to the field's precision. */
    public NumberPrecision getNumberPrecision() {
        return new NumberPrecision(result == null ? BigDecimal.ZERO.setScale(scale) : result.setScale(scale, RoundingMode.HALF_UP));
    }

    /** A total at a precision. */
    public static class NumberPrecision {
        private final BigDecimal result;

        NumberPrecision(BigDecimal result) {
            this.result = result;
        }

        public BigDecimal getResult() {
            return result;
        }
    }
}
