// Stand-in for the host platform's session of open forms: the stand-in's open forms.
package kd.bos.mvc;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.standin.Host;
import kd.bos.standin.StandinView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return Host.view(pageId);
    }

    public boolean existView(String pageId) {
        return Host.view(pageId) != null;
    }

    public IFormView getViewNoPlugin(String pageId) {
        return Host.view(pageId);
    }

    public FormShowParameter getFormShowParameter(String pageId) {
        StandinView view = Host.view(pageId);
        return view == null ? null : view.getFormShowParameter();
    }
}
