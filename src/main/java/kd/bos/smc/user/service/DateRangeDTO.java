package kd.bos.smc.user.service;

import java.util.Date;

import kd.bos.smc.user.DateRange;

/**
 * 报表日期条件
 * A kind of period (dateTypeDay, dateTypeWeek, dateTypeMonth, dateTypeYear, dateTypeCustom), the day
 * it is counted from (today) and, once known, its range.
 */
public class DateRangeDTO {

    private final String dateType;
    private final Date crueentDay = new Date();
    private DateRange dateRange;

    public DateRangeDTO(String dateType) {
        this.dateType = dateType;
    }

    public DateRangeDTO(String dateType, DateRange dateRange) {
        this.dateType = dateType;
        this.dateRange = dateRange;
    }

    public String getDateType() {
        return dateType;
    }

    public Date getCrueentDay() {
        return crueentDay;
    }

    public DateRange getDateRange() {
        return dateRange;
    }

    public void setDateRange(DateRange dateRange) {
        this.dateRange = dateRange;
    }
}
