package kd.bos.portal.util;

import kd.bos.license.api.ILicenseService;
import kd.bos.service.ServiceFactory;

/**
 * 许可模式
 */
public class ModeTypeUtils {

    /**
     * 星瀚模式的许可模式值
     */
    private static final int GALAXY_MODE = 1;

    /**
     * 教育版的许可模式值
     */
    private static final int EDUCATION_MODE = 3;

    private ModeTypeUtils() {
    }

    public static boolean isGalaxyMode() {
        return ServiceFactory.getService(ILicenseService.class).getModeType() == GALAXY_MODE;
    }

    public static boolean isEducation() {
        return ServiceFactory.getService(ILicenseService.class).getModeType() == EDUCATION_MODE;
    }
}
