// Stand-in for the host platform's notification with how it shows.
package kd.bos.notification;

public class NotificationFormInfo {
    private NotificationBody notification;
    private int duration;
    private String msgType;

    public NotificationBody getNotification() {
        return notification;
    }

    public void setNotification(NotificationBody notification) {
        this.notification = notification;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }
}
