// Stand-in for the host platform's global sessions: a value set in the session is printed and kept in the
// "session" settings (the next request's context reads it).
package kd.bos.session;

import kd.bos.standin.Out;
import kd.bos.standin.Store;

public class SessionManager {
    private SessionManager() {
    }

    public static void editSessionValue(String sessionId, String key, String value) {
        Store.settings("session").put(key, value);
        Out.print("session " + key + " = " + value);
    }
}
