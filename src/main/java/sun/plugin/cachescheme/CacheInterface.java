package sun.plugin.cachescheme;

import java.net.URL;
import java.util.Vector;

/**
 * A cache scheme named by the cache_option tag: gives the local files of
 * the cache_archive jars.
 */
public interface CacheInterface {
    Vector returnJarFilesLocation(Vector archives, String option, Vector versions, URL codebase);
}
