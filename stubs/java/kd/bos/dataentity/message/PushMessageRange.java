// Stand-in for the host platform's push targets.
package kd.bos.dataentity.message;

public enum PushMessageRange {
    Session, RootPage
}
