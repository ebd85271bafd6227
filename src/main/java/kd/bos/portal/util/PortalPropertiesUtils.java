package kd.bos.portal.util;

import java.io.InputStream;
import java.util.Properties;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Loads svc_portal_config.properties from the classpath once and exposes its entries.
 */
public final class PortalPropertiesUtils {

    private static Log logger = LogFactory.getLog(PortalPropertiesUtils.class);

    private PortalPropertiesUtils() {
    }

    private static class Holder {

        static final Properties PROPERTIES = load();

        private static Properties load() {
            Properties props = new Properties();
            try (InputStream in = PortalPropertiesUtils.class.getClassLoader()
                    .getResourceAsStream("svc_portal_config.properties")) {
                if (null == in) {
                    logger.info("svc_portal_config.properties not found in classpath");
                    return props;
                }
                props.load(in);
            } catch (Exception e) {
                logger.info("Failed to load svc_portal_config.properties", e);
            }
            return props;
        }
    }

    public static String get(String key) {
        return Holder.PROPERTIES.getProperty(key);
    }
}
