// Stand-in for the host platform's bill web API plug-in: the host calls doCustomService with the request's
// parameters (the runner's api mode).
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {
    ApiResult doCustomService(Map<String, Object> params);
}
