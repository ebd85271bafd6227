package kd.bos.portal.constant.scheme;

/**
 * 方案与用户类型的关系
 * Rows of portal_scheme_usertype_rel share a scheme with a user type (usertypes).
 */
public class UserTypeSchemeRel implements SchemeRel {

    public static final String MAIN_ENTITY_TYPE = "portal_scheme_usertype_rel";

    public static final String PROP_USERTYPES = "usertypes";

    @Override
    public String getEntityName() {
        return MAIN_ENTITY_TYPE;
    }

    @Override
    public String getFieldName() {
        return PROP_USERTYPES;
    }
}
