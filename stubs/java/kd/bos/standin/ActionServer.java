// The host stand-in's HTTP side: serves an action class's methods (method(HttpServletRequest,
// HttpServletResponse), at /<method>) on this machine through Jetty, for one request of the runner's http mode.
package kd.bos.standin;

import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public final class ActionServer {
    private ActionServer() {
    }

    /** Serves the class, sends one request to /<method> (a POST when there is a body) and returns the answer. */
    public static String request(String actionClass, String method, String body) throws Exception {
        Server server = new Server(new InetSocketAddress("localhost", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) {
                String name = request.getPathInfo() == null ? request.getServletPath() : request.getPathInfo();
                try {
                    Object action = Class.forName(actionClass).getDeclaredConstructor().newInstance();
                    action.getClass().getMethod(name.substring(1), HttpServletRequest.class, HttpServletResponse.class)
                            .invoke(action, request, response);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }), "/*");
        server.setHandler(context);
        server.start();
        try {
            int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/" + method));
            request = body == null ? request.GET() : request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
            HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
            return "HTTP " + response.statusCode() + ": " + response.body();
        } finally {
            server.stop();
        }
    }
}
