// Stand-in for the host platform's base data field listener.
package kd.bos.form.field.events;

public interface BasedataEditListener {
    void afterBindingData(AfterBindingDataEvent event);
}
