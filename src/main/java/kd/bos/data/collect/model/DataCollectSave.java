/*
 * Row form of a collected event in t_bas_datacollect. DataCollectServiceHelper fills it from a
 * DataCollect, DataCollectionDBService.addData inserts it, and the two batch queries read rows
 * back into it. Its fields map one to one, in the same order, onto the columns listed in
 * DataCollectionDBService.COLUMNS.
 */
package kd.bos.data.collect.model;

import java.util.Date;

/**
 * 已保存的采集事件
 * An event as it is kept until the browser acknowledges it; its group is the push that sent
 * it (0 while unsent).
 */
public class DataCollectSave {

    /**
     * Generated by IDService in addData; eventId holds the same number as text.
     */
    private Long id;
    /**
     * The current user's id, as text, at the time the event was kept.
     */
    private String userId;
    private String eventId;
    private String appId;
    private String formId;
    /**
     * Always the page's entity id, while formId may come from the event itself.
     */
    private String billformId;
    private String eventName;
    /**
     * The event's custom data map as a JSON string, or null.
     */
    private String cusData;
    private Date creatTime;
    /**
     * DataCollectServiceHelper.addData does not set it, so events kept that way insert null here.
     */
    private String instanceNum;
    private String projectId;
    private String storeId;
    /**
     * Not written by the insert, which stores a literal 0 there; it is filled only when rows are
     * read back.
     */
    private Long groupId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getBillformId() {
        return billformId;
    }

    public void setBillformId(String billformId) {
        this.billformId = billformId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getCusData() {
        return cusData;
    }

    public void setCusData(String cusData) {
        this.cusData = cusData;
    }

    public Date getCreatTime() {
        return creatTime;
    }

    public void setCreatTime(Date creatTime) {
        this.creatTime = creatTime;
    }

    public String getInstanceNum() {
        return instanceNum;
    }

    public void setInstanceNum(String instanceNum) {
        this.instanceNum = instanceNum;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }
}
