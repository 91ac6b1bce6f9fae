package sun.plugin.cachescheme;

import java.net.URL;
import java.util.Vector;

// TODO issue 8
public class PluginCacheURLConnection implements CacheInterface {
    public static CacheInterface getCacheURLConnection() {
        return new PluginCacheURLConnection();
    }

    public Vector returnJarFilesLocation(Vector archives, String option, Vector versions, URL codebase) {
        return new Vector();
    }
}
