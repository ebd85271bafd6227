/*
 * A mutable bean of ten properties, each with a plain getter and setter and no checks. Any field
 * may stay null except main, which defaults to false. The signing service reads pkid, orgId and
 * isagree from it.
 */
package kd.bos.portal.service.bo;

/**
 * One privacy statement as the signing pages carry it between requests (as JSON in the page cache, or
 * in the "data" parameter the signing list writes, where pkid comes as a string).
 */
public class PrivacyStatementInfo {

    /**
     * signPrivacyStatement filters the user's records by this id and, when none exists, loads the
     * statement by it for the new record.
     */
    private Long pkid;
    private String content;
    private String formid;
    private Long countryId;
    private boolean main;
    private String orgName;
    /**
     * When non-null, this narrows the record lookup to the organisation and is set on a newly
     * created record. When null, the lookup ignores organisation.
     */
    private Long orgId;
    /**
     * Copied unchanged into the sign record's isagree field, together with the current time as
     * signtime.
     */
    private String isagree;
    private String location;
    private String userid;

    public Long getPkid() {
        return pkid;
    }

    public void setPkid(Long pkid) {
        this.pkid = pkid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFormid() {
        return formid;
    }

    public void setFormid(String formid) {
        this.formid = formid;
    }

    public Long getCountryId() {
        return countryId;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }

    public boolean isMain() {
        return main;
    }

    public void setMain(boolean main) {
        this.main = main;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getIsagree() {
        return isagree;
    }

    public void setIsagree(String isagree) {
        this.isagree = isagree;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }
}
