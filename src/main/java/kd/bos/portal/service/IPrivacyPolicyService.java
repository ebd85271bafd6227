/*
 * Declares the privacy policy operations: reading a user's policies by type, revoking one, listing
 * policy ids, and saving policies either from two agreement strings or from a list of DTOs with a
 * type.
 */
package kd.bos.portal.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.portal.model.LegalPrivacyPolicyDto;

/**
 * 隐私协议服务
 */
public interface IPrivacyPolicyService {

    DynamicObject[] getUserPrivacyPolicy(String type);

    void backOut(String userPolicyid);

    List<Long> getPrivacyPolicyList();

    @Deprecated
    void savePrivacyPolicy(String privacyAgreement, String userAgreement);

    void savePrivacyPolicy(List<LegalPrivacyPolicyDto> list, String type);
}
