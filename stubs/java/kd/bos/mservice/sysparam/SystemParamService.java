// Stand-in for the host platform's system parameter micro-service (ServiceFactory hands out one over
// SystemParamServiceHelper).
package kd.bos.mservice.sysparam;

public interface SystemParamService {
    Object loadPublicParameterFromCache(String key);
}
