package kd.bos.portal.constant.scheme;

/**
 * 方案共享关系
 * An entity whose rows share a portal_scheme (their "scheme" field) with a group, an
 * organisation, a user, a role or a user type (the field getFieldName names).
 */
public interface SchemeRel {

    /** The relation entity's number. */
    String getEntityName();

    /** The field that holds the group, organisation, user, role or user type the scheme is shared with. */
    String getFieldName();
}
