package sun.plugin.cachescheme;

import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Installs a page's cache_option=Plugin jars (cache_archive, cache_version) into the
 * plug-in's jar cache ahead of the applet's loading, with the cache's own code.
 */
public class HTMLInstaller {
    public void install(Hashtable atts, URL codebase)
        throws AppletInstallationException, EntryNotFoundException, IOException {
        String archives = (String) atts.get("cache_archive");
        String versions = (String) atts.get("cache_version");
        if (archives == null || !"plugin".equalsIgnoreCase((String) atts.get("cache_option"))) {
            return;
        }
        StringTokenizer arch = new StringTokenizer(archives, ",", false);
        StringTokenizer ver = new StringTokenizer(versions == null ? "" : versions, ",", false);
        while (arch.hasMoreTokens()) {
            // A.B.C.D folded into one number, each part read as hexadecimal, as the loader does
            int version = -1;
            if (ver.hasMoreTokens()) {
                StringTokenizer parts = new StringTokenizer(ver.nextToken().trim(), ".", false);
                if (parts.countTokens() == 4) {
                    version = 0;
                    while (parts.hasMoreTokens()) {
                        version = (version * 256) + Integer.parseInt(parts.nextToken().trim(), 16);
                    }
                }
            }
            PluginCacheURLConnection.getJar(codebase, arch.nextToken().trim(), version);
        }
    }
}
