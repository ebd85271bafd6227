package kd.bos.portal.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.pluginnew.CardUtils;
import kd.bos.portal.privacystatement.CountrySourceFactory;
import kd.bos.portal.service.IPrivacyStatementService;
import kd.bos.portal.service.bo.PrivacyStatementInfo;
import kd.bos.portal.service.enums.PrivacySignStatus;
import kd.bos.portal.service.enums.UseScope;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 隐私声明服务
 * A user's signature of a statement is a record in userprivacystmt (user, privacystmt, org,
 * isagree as in PrivacySignStatus, signtime); a statement applies to a user until he has agreed to its
 * newest version for his use scope, form, language, country and organisations.
 */
public class PrivacyStatementServiceImpl implements IPrivacyStatementService {

    private static final String PRIVACYSTATEMENT = "privacystatement";
    private static final String SIGN_RECORD = "userprivacystmt";
    private static final String SIGN_PAGE = "privacystmtsignpage";
    private static final String POLICY = "bos_privacy_policy";
    private static final String POLICY_RECORD = "bos_user_privacy_record";
    private static final String POLICY_SIGN_PAGE = "bos_privacy_policy_sign";
    private static final String COUNTRY_SWITCH = "privacy_country_switch";
    private static final String ORG_SWITCH = "privacy_org_switch";

    /**
     * 主隐私声明：作用于整个系统（作用范围为全部）的声明；业务对象的声明不是。
     */
    @Override
    public boolean isMainPrivacyStmt(DynamicObject privacyStmt) {
        return UseScope.ALL.getType().equals(privacyStmt.getString("usescope"));
    }

    /**
     * Records the current user's answer to a statement (for its organisation, when it has one): his record
     * of it is updated, or a new one is made.
     */
    @Override
    public void signPrivacyStatement(PrivacyStatementInfo privacyStatement) {
        long userId = RequestContext.get().getCurrUserId();
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("user.id", "=", userId));
        filters.add(new QFilter("privacystmt.id", "=", privacyStatement.getPkid()));
        if (privacyStatement.getOrgId() != null) {
            filters.add(new QFilter("org.id", "=", privacyStatement.getOrgId()));
        }
        DynamicObject[] records = BusinessDataServiceHelper.load(SIGN_RECORD, "id,user,privacystmt,org,isagree,signtime",
                filters.toArray(new QFilter[0]));
        DynamicObject record;
        if (records.length > 0) {
            record = records[0];
        } else {
            record = BusinessDataServiceHelper.newDynamicObject(SIGN_RECORD);
            record.set("user", BusinessDataServiceHelper.loadSingle(userId, "bos_user"));
            record.set("privacystmt", BusinessDataServiceHelper.loadSingle(privacyStatement.getPkid(), PRIVACYSTATEMENT));
            if (privacyStatement.getOrgId() != null) {
                record.set("org", BusinessDataServiceHelper.loadSingle(privacyStatement.getOrgId(), "bos_org"));
            }
        }
        record.set("isagree", privacyStatement.getIsagree());
        record.set("signtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] { record });
    }

    /**
     * Sets the status (e.g. revoked) of the current user's records of a statement.
     */
    @Override
    public void cancelPrivacyStatement(String privacyId, String status) {
        DynamicObject[] records = BusinessDataServiceHelper.load(SIGN_RECORD, "id,isagree,signtime",
                new QFilter[] { new QFilter("user.id", "=", RequestContext.get().getCurrUserId()),
                        new QFilter("privacystmt.id", "=", Long.valueOf(privacyId)) });
        for (DynamicObject record : records) {
            record.set("isagree", status);
            record.set("signtime", new Date());
        }
        if (records.length > 0) {
            SaveServiceHelper.save(records);
        }
    }

    /**
     * The statements that apply to a user: of those for the use scope (and the form, for the form scope) in
     * the language, and under the signing rules that are on, of his country (the country source's, 0 for none
     * and for a statement without one) and of one of his organisations, the newest version of each country
     * and organisation combination, newest first.
     */
    @Override
    public List<DynamicObject> getUserPrivacyStatement(Long userId, String useScope, String formid, String locale) {
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("usescope", "=", useScope));
        filters.add(new QFilter("locale.number", "=", locale));
        if (UseScope.FORM.getType().equals(useScope)) {
            filters.add(new QFilter("form.number", "=", formid));
        }
        if (Boolean.TRUE.equals(SystemParamServiceHelper.loadPublicParameterFromCache(COUNTRY_SWITCH))) {
            filters.add(new QFilter("country", "=", CountrySourceFactory.getCountryId()));
        }
        if (Boolean.TRUE.equals(SystemParamServiceHelper.loadPublicParameterFromCache(ORG_SWITCH))) {
            filters.add(new QFilter("org.fbasedataid", "in", userOrgs(userId)));
        }
        DynamicObject[] stmts = BusinessDataServiceHelper.load(PRIVACYSTATEMENT,
                "id,number,version,usescope,form,locale,country,org,content_tag", filters.toArray(new QFilter[0]));
        Map<String, DynamicObject> newest = new LinkedHashMap<>();
        for (DynamicObject stmt : stmts) {
            newest.merge(combination(stmt), stmt, (a, b) -> version(b) > version(a) ? b : a);
        }
        return newest.values().stream()
                .sorted((a, b) -> Double.compare(version(b), version(a)))
                .collect(Collectors.toList());
    }

    /**
     * The signing page the portal opens for the current user: the system-wide statements that apply to him
     * and that he has not agreed to, each with its organisation that is one of his (0 without); an empty map
     * when there are none.
     */
    @Override
    public Map<String, Object> getPrivacyStatement() {
        Map<String, Object> result = new HashMap<>(2);
        long userId = RequestContext.get().getCurrUserId();
        List<DynamicObject> stmts = getUserPrivacyStatement(userId, UseScope.ALL.getType(), null, RequestContext.get().getLang().name());
        stmts.removeIf(stmt -> hasAgreed(userId, stmt.getPkValue()));
        if (stmts.isEmpty()) {
            return result;
        }
        Map<String, Object> privacyOrgIdMap = new LinkedHashMap<>();
        List<Long> userOrgs = userOrgs(userId);
        for (DynamicObject stmt : stmts) {
            privacyOrgIdMap.put(String.valueOf(stmt.getPkValue()), stmt.getDynamicObjectCollection("org").stream()
                    .map(org -> org.getDynamicObject("fbasedataid").getLong("id")).filter(userOrgs::contains).findFirst().orElse(0L));
        }
        result.put("formId", SIGN_PAGE);
        result.put("privacyOrgIdMap", privacyOrgIdMap);
        return result;
    }

    /**
     * Which of the given privacy policy types the current user still has to sign: a type needs it while one
     * of its enabled policies has no agreed record of his. The answer names the signing form, the types and
     * the policy ids.
     */
    @Override
    public Map<String, Object> checkNeedSignPrivacy(List<String> privacyTypes) {
        long userId = RequestContext.get().getCurrUserId();
        List<String> typeList = new ArrayList<>(privacyTypes.size());
        List<Long> idList = new ArrayList<>(privacyTypes.size());
        for (String type : privacyTypes) {
            DynamicObject[] policies = BusinessDataServiceHelper.load(POLICY, "id,type,status",
                    new QFilter[] { new QFilter("type", "=", type), new QFilter("status", "=", "1") });
            for (DynamicObject policy : policies) {
                DynamicObject[] agreed = BusinessDataServiceHelper.load(POLICY_RECORD, "id",
                        new QFilter[] { new QFilter("privacypolicyid.id", "=", policy.getPkValue()),
                                new QFilter("userid.id", "=", userId), new QFilter("opflag", "=", "1") });
                if (agreed.length == 0) {
                    idList.add(policy.getLong("id"));
                    if (!typeList.contains(type)) {
                        typeList.add(type);
                    }
                }
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("needToSign", !idList.isEmpty());
        if (!idList.isEmpty()) {
            result.put("formId", POLICY_SIGN_PAGE);
            result.put("privacyTypeList", typeList);
            result.put("privacyIdList", idList);
        }
        return result;
    }

    private boolean hasAgreed(Long userId, Object privacyId) {
        return BusinessDataServiceHelper.load(SIGN_RECORD, "id", new QFilter[] { new QFilter("user.id", "=", userId),
                new QFilter("privacystmt.id", "=", privacyId),
                new QFilter("isagree", "=", PrivacySignStatus.AGREE.getType()) }).length > 0;
    }

    /** A user's organisations: the departments of his positions (none when they can't be read). */
    private static List<Long> userOrgs(Long userId) {
        List<Long> orgIds = CardUtils.getOrgIds(userId);
        return orgIds == null ? new ArrayList<>(0) : orgIds;
    }

    /** Statements of one country and set of organisations are versions of each other. */
    private static String combination(DynamicObject stmt) {
        DynamicObject country = stmt.getDynamicObject("country");
        String orgs = stmt.getDynamicObjectCollection("org").stream()
                .map(org -> org.getDynamicObject("fbasedataid").getString("id")).sorted()
                .collect(Collectors.joining(","));
        return (country == null ? "0" : country.getString("id")) + "|" + orgs;
    }

    /** A version such as "v2.3" as a number (as the save check compares them); 0 when it has none. */
    private static double version(DynamicObject stmt) {
        String version = stmt.getString("version");
        try {
            return Double.parseDouble(version.substring(1));
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
