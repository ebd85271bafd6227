// Stand-in for the host platform's proxy of the client: actions sent to it.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object params);
}
