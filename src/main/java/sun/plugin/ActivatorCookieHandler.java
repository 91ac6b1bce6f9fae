package sun.plugin;

import java.net.CookieManager;

/**
 * The session's cookies for the plug-in's http connections: kept in memory and sent back
 * to the server that set them.
 */
public class ActivatorCookieHandler extends CookieManager {
}
