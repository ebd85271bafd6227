package kd.bos.portal.constant.scheme;

/**
 * 方案与用户的关系
 * Rows of portal_scheme_shareuser_rel share a scheme with one user (user).
 */
public class UserSchemeRel implements SchemeRel {

    public static final String MAIN_ENTITY_TYPE = "portal_scheme_shareuser_rel";

    public static final String PROP_USER = "user";

    @Override
    public String getEntityName() {
        return MAIN_ENTITY_TYPE;
    }

    @Override
    public String getFieldName() {
        return PROP_USER;
    }
}
