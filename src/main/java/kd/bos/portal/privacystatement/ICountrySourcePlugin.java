package kd.bos.portal.privacystatement;

/**
 * 国家来源扩展（扩展点 BOS_SVC_PORTAL_PRIVACY_STATEMENT_COUNTRY）
 * The country whose privacy statements the
 * current user signs.
 */
public interface ICountrySourcePlugin {

    Long getCountryId();
}
