// Stand-in for the host platform's metadata service: the stand-in's client metadata of a form lays out no
// controls (so it says no grid columns).
package kd.bos.service.metadata;

public interface MetadataService {
    String loadClientFormMeta(String formId);
}
