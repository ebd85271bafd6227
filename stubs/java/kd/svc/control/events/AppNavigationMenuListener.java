// Stand-in for the host platform's listener of the app navigation menu (the events its callers use: none).
package kd.svc.control.events;

public interface AppNavigationMenuListener {
}
