package kd.bos.portal.constant.scheme;

/**
 * 方案与组织的关系
 * Rows of bos_orgmainpage_rel share a scheme with an organisation (org), whose users see it.
 */
public class OrgSchemeRel implements SchemeRel {

    public static final String MAIN_ENTITY_TYPE = "bos_orgmainpage_rel";

    public static final String PROP_ORG = "org";

    @Override
    public String getEntityName() {
        return MAIN_ENTITY_TYPE;
    }

    @Override
    public String getFieldName() {
        return PROP_ORG;
    }
}
