// Stand-in for the host platform's session description.
package kd.bos.session;

public class SessionInfo {
    private String gloableSessionId;
    private String userId;

    public String getGloableSessionId() {
        return gloableSessionId;
    }

    public void setGloableSessionId(String gloableSessionId) {
        this.gloableSessionId = gloableSessionId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
