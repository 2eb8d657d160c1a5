/*
 * Part of the Cling Android stand-in (see AndroidUpnpServiceConfiguration): a Jetty 9.4 servlet
 * container that really listens, for jUPnP's servlet stream server.
 */
package org.fourthline.cling.android;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import javax.servlet.Servlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.fourthline.cling.transport.spi.ServletContainerAdapter;

/**
 * Jetty 9.4 container for jUPnP's ServletStreamServerImpl. Needed because jUPnP 2.7.1's own
 * JettyServletContainer.addConnector() is a no-op (returns the requested port, opens nothing), so the
 * local HTTP stream server (descriptors, SOAP control, GENA callbacks) never listens.
 */
public class Jetty9ServletContainer implements ServletContainerAdapter {
    private Server server = new Server();

    @Override
    public synchronized void setExecutorService(ExecutorService executorService) {
        // keep Jetty's own QueuedThreadPool
    }

    @Override
    public synchronized int addConnector(String host, int port) throws IOException {
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(host);
        connector.setPort(port);
        connector.open(); // bind now so the real (ephemeral) port is known
        server.addConnector(connector);
        if (server.isStarted()) {
            try {
                connector.start();
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        return connector.getLocalPort();
    }

    @Override
    public synchronized void registerServlet(String contextPath, Servlet servlet) {
        if (server.getHandler() != null) {
            return;
        }
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        if (contextPath != null && !contextPath.isEmpty()) {
            handler.setContextPath(contextPath);
        }
        handler.addServlet(new ServletHolder(servlet), "/*");
        server.setHandler(handler);
    }

    @Override
    public synchronized void startIfNotRunning() {
        if (!server.isStarted() && !server.isStarting()) {
            try {
                server.start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public synchronized void stopIfRunning() {
        if (!server.isStopped() && !server.isStopping()) {
            try {
                server.stop();
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                server = new Server();
            }
        }
    }
}
