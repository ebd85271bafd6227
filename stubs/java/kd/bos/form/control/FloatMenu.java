// Stand-in for the host platform's floating menu: its items are clicked through the runner's event step.
package kd.bos.form.control;

public class FloatMenu extends kd.bos.standin.ItemControl {
}
