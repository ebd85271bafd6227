// Stand-in for the host platform's push message.
package kd.bos.dataentity.message;

public class PushMessage {
    private final PushMessageRange range;
    private final String target;
    private final String message;

    public PushMessage(PushMessageRange range, String target, String message) {
        this.range = range;
        this.target = target;
        this.message = message;
    }

    public PushMessageRange getRange() {
        return range;
    }

    public String getTarget() {
        return target;
    }

    public String getMessage() {
        return message;
    }
}
