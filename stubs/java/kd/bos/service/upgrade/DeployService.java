// Stand-in for the host platform's deploy service: runs an app's scripts on the database (see standin.Deploy).
package kd.bos.service.upgrade;

import java.util.List;
import java.util.Map;

public interface DeployService {
    Map<String, Object> deploySql(Map<String, Object> params, List<String> sqlList);
}
