// Stand-in for the host platform's licence service (ServiceFactory hands out one that always refuses).
package kd.bos.license.api;

public interface ILicenseService {
    /** The licence mode; the refusing stand-in has none (0). */
    int getModeType();
}
