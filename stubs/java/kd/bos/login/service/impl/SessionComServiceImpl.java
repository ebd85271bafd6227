// Stand-in for the host platform's session service (a plain stand-in for the sign-in service): ending the
// sessions of users is printed.
package kd.bos.login.service.impl;

import java.util.List;

import kd.bos.login.service.SessionComService;
import kd.bos.session.SessionInfo;
import kd.bos.standin.Out;

public class SessionComServiceImpl implements SessionComService {
    @Override
    public void removeSessionBySessionId(List<SessionInfo> sessions, String message) {
        Out.print("sessions ended: " + sessions.stream().map(s -> s.getGloableSessionId() + " (user " + s.getUserId() + ")")
                .collect(java.util.stream.Collectors.joining(", ")) + (message == null || message.isEmpty() ? "" : ", message: " + message));
    }

    @Override
    public void removeSessionByUserId(List<?> userIds, String message, boolean keepCurrent) {
        Out.print("sessions ended: users " + userIds + (message == null || message.isEmpty() ? "" : ", message: " + message));
    }
}
