// Stand-in for the host platform's app navigation menu of the new portal: the favourites plug-ins set are
// printed.
package kd.svc.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.standin.Out;
import kd.svc.control.events.AppNavigationMenuListener;

public class AppNavigationMenu extends Control {
    private final List<AppNavigationMenuListener> listeners = new ArrayList<>();

    public void addAppNavigationMenuListener(AppNavigationMenuListener listener) {
        listeners.add(listener);
    }

    public void setFavoriteData(List<?> favourites) {
        Out.print(getView(), getKey() + " favourites: " + Out.json(favourites));
    }
}
