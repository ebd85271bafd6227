// Stand-in for the host platform's notification icons.
package kd.bos.notification;

public enum IconType {
    Info, Warning, Error
}
