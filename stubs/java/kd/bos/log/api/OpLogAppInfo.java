// Stand-in for the host platform's operation log entry.
package kd.bos.log.api;

import java.util.Date;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo {
    private Long userID;
    private Long orgID;
    private Date opTime;
    private String clientIP;
    private String clientType;
    private String bizObjID;
    private String bizAppID;
    private String opName;
    private String opDesc;

    public Long getUserID() {
        return userID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public Long getOrgID() {
        return orgID;
    }

    public void setOrgID(Long orgID) {
        this.orgID = orgID;
    }

    public Date getOpTime() {
        return opTime;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public String getClientIP() {
        return clientIP;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getBizObjID() {
        return bizObjID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public String getBizAppID() {
        return bizAppID;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName, MultiLangEnumBridge multiOpName) {
        this.opName = multiOpName == null ? opName : multiOpName.loadKDString();
    }

    public String getOpDesc() {
        return opDesc;
    }

    public void setOpDesc(MultiLangEnumBridge multiOpDesc, String... args) {
        this.opDesc = multiOpDesc == null ? null : String.format(multiOpDesc.loadKDString(), (Object[]) args);
    }

    private String keyWord;

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }
}
