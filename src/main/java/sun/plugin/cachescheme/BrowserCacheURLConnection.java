package sun.plugin.cachescheme;

import java.net.URL;
import java.util.Vector;

/**
 * cache_option=Browser, and the default: the cache_archive jars join the archive list
 * and load as usual, so this scheme gives no local files.
 */
public class BrowserCacheURLConnection implements CacheInterface {
    public static CacheInterface getCacheURLConnection() {
        return new BrowserCacheURLConnection();
    }

    public Vector returnJarFilesLocation(Vector archives, String option, Vector versions, URL codebase) {
        return new Vector();
    }
}
