// Stand-in for the host platform's notice of a gray-release trial feature.
package kd.bos.license.api.bean;

public class LicenseGrayNotice {
    /** NONE: no trial; UNEXPIRED: a trial about to expire; EXPIRED: an expired trial. */
    public enum NoticeType {
        NONE, UNEXPIRED, EXPIRED
    }

    private final NoticeType noticeType;
    private final String title;
    private final String noticeMessage;

    public LicenseGrayNotice(NoticeType noticeType, String title, String noticeMessage) {
        this.noticeType = noticeType;
        this.title = title;
        this.noticeMessage = noticeMessage;
    }

    public NoticeType getNoticeType() {
        return noticeType;
    }

    public String getTitle() {
        return title;
    }

    public String getNoticeMessage() {
        return noticeMessage;
    }
}
