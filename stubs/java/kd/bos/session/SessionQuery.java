// Stand-in for the host platform's session store: the online web sessions are the open "web" rows of
// bos_smc_onlinesession_his (sessionid, userid).
package kd.bos.session;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class SessionQuery {
    private SessionQuery() {
    }

    public static List<SessionInfo> getWebUserSessions(String accountId) {
        List<SessionInfo> sessions = new ArrayList<>();
        for (DynamicObject row : Store.find("bos_smc_onlinesession_his", new QFilter("client", "=", "web"), new QFilter("logouttime", "is null", null))) {
            SessionInfo session = new SessionInfo();
            session.setGloableSessionId(row.getString("sessionid"));
            session.setUserId(row.getString("userid"));
            sessions.add(session);
        }
        return sessions;
    }
}
