package sun.plugin.protocol;

import java.net.Proxy;
import java.net.URL;

/**
 * Tells which proxy a connection to a URL goes through.
 */
public interface ProxyHandler {
    Proxy getProxy(URL url);
}
