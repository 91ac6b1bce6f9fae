package sun.plugin;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.List;

import sun.plugin.protocol.ProxyHandler;
import sun.plugin.protocol.ProxyType;

/**
 * The proxy of the browser's settings for a URL. No proxy (type 0); manual (type 1): the
 * proxy host:port (none when empty), except for the hosts of the bypass list (comma or space
 * separated), which go direct; automatic configuration (2) and the browser's own settings (3)
 * are the browser's choice, for which the JDK's system proxy selector stands in.
 */
@SuppressWarnings("removal")
public class ActivatorProxyHandler implements ProxyHandler {
    private int ptype;
    private Proxy proxy = Proxy.NO_PROXY;
    private List bypass;

    public ActivatorProxyHandler(int ptype, String phost, String pURLs) {
        this.ptype = ptype;
        if (ptype == ProxyType.PROXY_TYPE_MANUAL && phost.length() > 0) {
            int i = phost.lastIndexOf(':');
            proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(
                phost.substring(0, i), Integer.parseInt(phost.substring(i + 1))));
        } else if (ptype == ProxyType.PROXY_TYPE_AUTOCONFIG || ptype == ProxyType.PROXY_TYPE_BROWSER) {
            System.setProperty("java.net.useSystemProxies", "true");
        }
        bypass = Arrays.asList(pURLs.toLowerCase().split("[,\\s]+"));
    }

    public Proxy getProxy(final URL url) {
        switch (ptype) {
        case ProxyType.PROXY_TYPE_MANUAL:
            return bypass.contains(url.getHost().toLowerCase()) ? Proxy.NO_PROXY : proxy;
        case ProxyType.PROXY_TYPE_AUTOCONFIG:
        case ProxyType.PROXY_TYPE_BROWSER:
            // the applet asking may not read the selector
            return (Proxy) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    try {
                        return ProxySelector.getDefault().select(url.toURI()).get(0);
                    } catch (URISyntaxException e) {
                        return Proxy.NO_PROXY;
                    }
                }
            });
        default:
            return Proxy.NO_PROXY;
        }
    }
}
