/*
 * Exposes the country id used for privacy statements as a primitive long.
 */
package kd.bos.portal.privacystatement;

/**
 * 隐私声明对外服务
 */
public interface IPrivacyStatementBOSService {

    long getCountryId();
}
