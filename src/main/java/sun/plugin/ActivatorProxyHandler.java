package sun.plugin;

import java.net.Proxy;
import java.net.URL;

import sun.plugin.protocol.ProxyHandler;

// TODO issue 7
public class ActivatorProxyHandler implements ProxyHandler {
    public ActivatorProxyHandler(int ptype, String phost, String pURLs) {
    }

    public Proxy getProxy(URL url) {
        return Proxy.NO_PROXY;
    }
}
