package kd.bos.portal.constant.scheme;

/**
 * 方案与用户分组的关系
 * Rows of protal_scheme_group_rel share a scheme with a user group (group).
 */
public class GroupSchemeRel implements SchemeRel {

    public static final String MAIN_ENTITY_TYPE = "protal_scheme_group_rel";

    public static final String PROP_GROUP = "group";

    @Override
    public String getEntityName() {
        return MAIN_ENTITY_TYPE;
    }

    @Override
    public String getFieldName() {
        return PROP_GROUP;
    }
}
