// Stand-in for the host platform's notification shown on the client.
package kd.bos.notification;

import java.util.ArrayList;
import java.util.List;

public class NotificationBody {
    private String appId;
    private String title;
    private String content;
    private String notificationId;
    private String iconType;
    private int level;
    private String clickClassName;
    private String imageurl;
    private Long createTime;
    private Integer duration;
    private final List<ButtonInfo> buttonInfos = new ArrayList<>();

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public String getIconType() {
        return iconType;
    }

    public void setIconType(String iconType) {
        this.iconType = iconType;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getClickClassName() {
        return clickClassName;
    }

    public void setClickClassName(String clickClassName) {
        this.clickClassName = clickClassName;
    }

    public String getImageurl() {
        return imageurl;
    }

    public void setImageurl(String imageurl) {
        this.imageurl = imageurl;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public List<ButtonInfo> getButtonInfos() {
        return buttonInfos;
    }

    public void addButtonInfo(ButtonInfo buttonInfo) {
        buttonInfos.add(buttonInfo);
    }

    /** A button of the notification. */
    public static class ButtonInfo {
        private String key;
        private String text;
        private String style;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getStyle() {
            return style;
        }

        public void setStyle(String style) {
            this.style = style;
        }
    }
}
