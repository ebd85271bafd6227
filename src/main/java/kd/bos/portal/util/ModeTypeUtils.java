/*
 * Asks the license service for the license mode type and classifies it. Each call asks the service
 * again, with no caching.
 */
package kd.bos.portal.util;

import java.util.Arrays;
import java.util.List;

import kd.bos.license.api.ILicenseService;
import kd.bos.service.ServiceFactory;

/**
 * 许可模式
 */
public class ModeTypeUtils {

    /**
     * 许可模式值 2 和 4：关于页面显示银河面板的模式
     */
    private static final List<Integer> GALAXY_MODES = Arrays.asList(2, 4);

    /**
     * 教育版的许可模式值
     */
    private static final int EDUCATION_MODE = 3;

    private ModeTypeUtils() {
    }

    public static boolean isGalaxyMode() {
        // The mode value is looked up in the list, so a mode of 2 or 4 gives true and any other
        // gives false.
        return GALAXY_MODES.contains(ServiceFactory.getService(ILicenseService.class).getModeType());
    }

    public static boolean isEducation() {
        return ServiceFactory.getService(ILicenseService.class).getModeType() == EDUCATION_MODE;
    }
}
