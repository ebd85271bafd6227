/*
 * Supplies the country id for privacy statements by delegating to CountrySourceFactory.
 */
package kd.bos.portal.service.impl;

import kd.bos.portal.privacystatement.CountrySourceFactory;
import kd.bos.portal.privacystatement.IPrivacyStatementBOSService;

public class PrivacyStatementBOSServiceImpl implements IPrivacyStatementBOSService {
	@Override
	public long getCountryId() {
		return CountrySourceFactory.getCountryId();
	}
}
