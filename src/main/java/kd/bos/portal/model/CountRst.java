package kd.bos.portal.model;

/**
 * 单据统计结果
 * The figure a bill-count card shows (a count, a sum, or a text in its place), when it was
 * counted (epoch milliseconds, as text), its status (a CountStatusEnum name) and, for some failures, an
 * error code (a CountErrorCode name).
 */
public class CountRst {

    private String count;
    private String timeStamp;
    private String status;
    private String errorCode;

    public CountRst() {
    }

    public CountRst(String count, String timeStamp, String status) {
        this.count = count;
        this.timeStamp = timeStamp;
        this.status = status;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
