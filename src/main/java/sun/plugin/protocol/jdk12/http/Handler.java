package sun.plugin.protocol.jdk12.http;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import sun.plugin.protocol.PluginProxyHandler;
import sun.plugin.protocol.ProxyHandler;

/**
 * The http handler that java.protocol.handler.pkgs names: a connection goes through the
 * proxy the plug-in's proxy handler gives for its URL, or direct when there is none.
 */
public class Handler extends sun.net.www.protocol.http.Handler {
    protected URLConnection openConnection(URL u) throws IOException {
        ProxyHandler ph = PluginProxyHandler.getDefaultProxyHandler();
        return openConnection(u, ph == null ? Proxy.NO_PROXY : ph.getProxy(u));
    }

    protected URLConnection openConnection(URL u, Proxy p) throws IOException {
        return new HttpURLConnection(u, p, this);
    }
}
