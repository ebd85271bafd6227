// Stand-in for the host platform's binding context of a control's data (named by card plug-ins; none uses a member).
package kd.bos.form;

public class BindingContext {
}
