/*
 * Carries one event from a page into DataCollectServiceHelper.addData, which copies these fields
 * into a DataCollectSave, adds the new id, the current user and the page's entity, and stores it.
 * The bean itself checks and defaults nothing.
 */
package kd.bos.data.collect.model;

import java.util.Date;
import java.util.Map;

/**
 * 采集事件
 * One event a page records for the data platform.
 */
public class DataCollect {

    private String appId;
    private String formId;
    /**
     * When null, addData falls back to the form id of the page's show parameter.
     */
    private String projectId;
    private String storeId;
    private String eventName;
    /**
     * Must be set before addData runs: the insert turns it into a Timestamp for fcreatetime, which
     * also orders the batches and drives the one-week expiry.
     */
    private Date creatTime;
    /**
     * addData serializes the map to a JSON string; a null map stays null.
     */
    private Map<String, String> cusData;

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

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public Date getCreatTime() {
        return creatTime;
    }

    public void setCreatTime(Date creatTime) {
        this.creatTime = creatTime;
    }

    public Map<String, String> getCusData() {
        return cusData;
    }

    public void setCusData(Map<String, String> cusData) {
        this.cusData = cusData;
    }
}
