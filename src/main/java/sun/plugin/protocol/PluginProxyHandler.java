package sun.plugin.protocol;

/**
 * Holds the proxy handler the plug-in's connections use.
 */
public class PluginProxyHandler {
    private static ProxyHandler handler;

    public static void setDefaultProxyHandler(ProxyHandler ph) {
        handler = ph;
    }

    public static ProxyHandler getDefaultProxyHandler() {
        return handler;
    }
}
