// Stand-in for the host platform's bill root metadata, with its mobile metadata.
package kd.bos.metadata.form;

public class BillFormAp extends FormAp {
    private final FormMetadata mobMeta;

    public BillFormAp(FormMetadata mobMeta) {
        this.mobMeta = mobMeta;
    }

    public FormMetadata getMobMeta() {
        return mobMeta;
    }
}
