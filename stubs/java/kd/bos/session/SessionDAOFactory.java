// Stand-in for the host platform's session access.
package kd.bos.session;

public class SessionDAOFactory {
    private SessionDAOFactory() {
    }

    public static SessionDAO getSessionDAO(String globalSessionId) {
        return new SessionDAO();
    }
}
