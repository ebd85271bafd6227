// Stand-in for the host platform's listener of common-function item clicks.
package kd.bos.form.control.events;

public interface CommonFunctionItemClickListener {
    void itemClick(CommonFunctionItemClickEvent evt);
}
