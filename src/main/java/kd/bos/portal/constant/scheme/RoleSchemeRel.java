package kd.bos.portal.constant.scheme;

/**
 * 方案与角色的关系
 * Rows of portal_scheme_role_rel share a scheme with a role (roles), whose users see it.
 */
public class RoleSchemeRel implements SchemeRel {

    public static final String MAIN_ENTITY_TYPE = "portal_scheme_role_rel";

    public static final String PROP_ROLES = "roles";

    @Override
    public String getEntityName() {
        return MAIN_ENTITY_TYPE;
    }

    @Override
    public String getFieldName() {
        return PROP_ROLES;
    }
}
