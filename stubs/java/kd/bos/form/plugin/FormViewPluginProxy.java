// Stand-in for the host platform's proxy of a view's plug-ins (a view service).
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

public class FormViewPluginProxy {
    private final List<IFormPlugin> plugins;

    public FormViewPluginProxy(List<? extends IFormPlugin> plugins) {
        this.plugins = new ArrayList<>(plugins);
    }

    public List<IFormPlugin> getPlugIns() {
        return plugins;
    }
}
