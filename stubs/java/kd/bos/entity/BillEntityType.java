// Stand-in for the host platform's bill entity type: an entity whose "bos_formmeta" row has modeltype
// "BillFormModel".
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name) {
        super(name);
    }
}
