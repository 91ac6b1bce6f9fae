package sun.plugin.protocol;

/**
 * The proxy types the browser hands to the plug-in.
 */
public interface ProxyType {
    int PROXY_TYPE_NO_PROXY = 0;
    int PROXY_TYPE_MANUAL = 1;
    int PROXY_TYPE_AUTOCONFIG = 2;
    int PROXY_TYPE_BROWSER = 3;
}
