// Stand-in for the host platform's session service.
package kd.bos.login.service;

import java.util.List;

public interface SessionComService {
    void removeSessionByUserId(List<String> userIds, String message, boolean keepCurrent);
}
