// Stand-in for the host platform's election listener.
package kd.bos.elect;

public interface ElectorListener {
    void notifyMaster();

    void notifyLostMaster();
}
