package sun.plugin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.rmi.server.RMISocketFactory;
import java.security.AccessController;
import java.security.PrivilegedAction;

import sun.plugin.protocol.PluginProxyHandler;

/**
 * RMI client sockets go through the proxy the plug-in's proxy handler gives for their host
 * (an http proxy tunnels them); server sockets are plain. The target is checked as for any
 * socket, the proxy is the plug-in's.
 */
@SuppressWarnings("removal")
public class RMIPluginSocketFactory extends RMISocketFactory {
    public Socket createSocket(String host, int port) throws IOException {
        final Proxy proxy = PluginProxyHandler.getDefaultProxyHandler().getProxy(new URL("http", host, port, "/"));
        // a lambda, not an inner class: an inner class first loaded with an applet on the
        // stack would need accessClassInPackage.sun.plugin
        Socket s = (Socket) AccessController.doPrivileged((PrivilegedAction) () -> new Socket(proxy));
        s.connect(new InetSocketAddress(host, port));
        return s;
    }

    public ServerSocket createServerSocket(int port) throws IOException {
        return new ServerSocket(port);
    }
}
