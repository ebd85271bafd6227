// Stand-in for the host platform's form root metadata.
package kd.bos.metadata.form;

public class FormAp {
}
