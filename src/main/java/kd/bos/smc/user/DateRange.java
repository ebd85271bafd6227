package kd.bos.smc.user;

import java.util.Date;

/**
 * 日期范围
 * From the start date to the end date, both days included.
 */
public class DateRange {

    private final Date startDate;
    private final Date endDate;

    public DateRange(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
