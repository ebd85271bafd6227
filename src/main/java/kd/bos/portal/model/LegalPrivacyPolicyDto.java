/*
 * Holds one privacy policy as plain mutable fields with setters and getters. Version, content,
 * country, language and both times are all kept as text, with no parsing or checking here.
 */
package kd.bos.portal.model;

/**
 * 法务中心的隐私政策
 * One policy of a type as the legal centre lists it, per language and country.
 */
public class LegalPrivacyPolicyDto {

    /**
     * Identifier of the policy, filled through setId.
     */
    private Long id;
    private String version;
    private String content;
    private String country;
    private String language;
    /**
     * Creation time as the legal centre gives it, stored as text; modifytime below is kept the
     * same way.
     */
    private String createtime;
    private String modifytime;

    public void setId(Long id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getModifytime() {
        return modifytime;
    }

    public void setModifytime(String modifytime) {
        this.modifytime = modifytime;
    }
}
