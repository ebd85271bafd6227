// Stand-in for the host platform's session service.
package kd.bos.login.service;

import java.util.List;

import kd.bos.session.SessionInfo;

public interface SessionComService {
    void removeSessionBySessionId(List<SessionInfo> sessions, String message);

    void removeSessionByUserId(List<?> userIds, String message, boolean keepCurrent);
}
