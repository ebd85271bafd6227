// Stand-in for the host platform's listener of side bar clicks.
package kd.svc.control.events;

public interface HomePageSideBarListener {
    void homePageSideBarclick(HomePageSideBarEvent e);
}
