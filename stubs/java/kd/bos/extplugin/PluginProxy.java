// Stand-in for the host platform's extension-point proxy. The plug-ins of an extension point are the classes
// the "extensions" settings name for it ("$extensions": {"<point>": ["<class>", ...]}).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.standin.Store;

public class PluginProxy<T> {
    private final T defaultPlugin;
    private final List<T> plugins = new ArrayList<>();

    private PluginProxy(T defaultPlugin) {
        this.defaultPlugin = defaultPlugin;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPoint, Object filter) {
        PluginProxy<T> proxy = new PluginProxy<>(defaultPlugin);
        Object names = Store.settings("extensions").get(extPoint);
        if (names instanceof List) {
            for (Object name : (List<?>) names) {
                try {
                    proxy.plugins.add(type.cast(Class.forName(name.toString()).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("extension " + name + " of " + extPoint, e);
                }
            }
        }
        return proxy;
    }

    /** Calls the extension point's plug-ins, or the default one when there are none. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        if (plugins.isEmpty()) {
            if (defaultPlugin != null) {
                results.add(call.apply(defaultPlugin));
            }
        } else {
            plugins.forEach(p -> results.add(call.apply(p)));
        }
        return results;
    }

    /** The extension point's plug-ins. */
    public List<T> getPlugins() {
        return plugins;
    }
}
