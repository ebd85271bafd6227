// Stand-in for the host platform's organisation property.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
    public OrgProp(String name) {
        super(name);
    }
}
