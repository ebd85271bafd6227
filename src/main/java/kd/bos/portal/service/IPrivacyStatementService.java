/*
 * Declares the privacy statement operations: telling a main statement from the others, signing and
 * cancelling a statement, listing the statements that apply to a user, building the signing page
 * data, and checking which policy types still need signing.
 */
package kd.bos.portal.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.portal.service.bo.PrivacyStatementInfo;

/**
 * 隐私声明服务：签署、撤销，以及用户待签署的隐私声明
 */
public interface IPrivacyStatementService {

    boolean isMainPrivacyStmt(DynamicObject privacyStmt);

    void signPrivacyStatement(PrivacyStatementInfo privacyStatement);

    void cancelPrivacyStatement(String privacyId, String status);

    List<DynamicObject> getUserPrivacyStatement(Long userId, String useScope, String formid, String locale);

    Map<String, Object> getPrivacyStatement();

    Map<String, Object> checkNeedSignPrivacy(List<String> privacyTypes);
}
