package sun.plugin.cachescheme;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Vector;

import sun.plugin.usability.Trace;

/**
 * cache_option=Plugin: the plug-in's own jar cache in user.home/.java/jar_cache. Each
 * cache_archive jar is downloaded once and the applet's classes come from the cached
 * file. A cached jar is used while its cache_version matches; without a version, while
 * the server has no newer one (asked with If-Modified-Since).
 */
@SuppressWarnings("removal")
public class PluginCacheURLConnection implements CacheInterface {
    public static CacheInterface getCacheURLConnection() {
        return new PluginCacheURLConnection();
    }

    public Vector returnJarFilesLocation(Vector archives, String option, Vector versions, URL codebase) {
        Vector files = new Vector();
        for (int i = 0; i < archives.size(); i++) {
            try {
                files.addElement(getJar(codebase, (String) archives.elementAt(i),
                                        ((Integer) versions.elementAt(i)).intValue()));
            } catch (AppletInstallationException e) {
                e.printStackTrace();
            } catch (EntryNotFoundException e) {
                e.printStackTrace();
            }
        }
        return files;
    }

    /**
     * Gives the cached file of a jar, downloading it first when it is missing or out of
     * date. One jar at a time, so a jar asked for twice at once is downloaded once.
     *
     * @param version the folded cache_version, -1 for none
     */
    static synchronized File getJar(final URL codebase, final String name, final int version)
        throws AppletInstallationException, EntryNotFoundException {
        try {
            return (File) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws IOException, EntryNotFoundException {
                    return fetch(new URL(codebase, name), version);
                }
            });
        } catch (PrivilegedActionException e) {
            if (e.getException() instanceof EntryNotFoundException) {
                throw (EntryNotFoundException) e.getException();
            }
            throw new AppletInstallationException("Cannot install " + name + " from " + codebase
                                                  + " in the jar cache: " + e.getException());
        }
    }

    private static File fetch(URL url, int version) throws IOException, EntryNotFoundException {
        File dir = new File(System.getProperty("user.home") + File.separator + ".java"
                            + File.separator + "jar_cache");
        File jar = new File(dir, url.toString().replaceAll("[^A-Za-z0-9.-]", "_"));
        File ver = new File(dir, jar.getName() + ".version");
        if (version != -1 && jar.exists() && ver.exists()
            && Files.readString(ver.toPath()).equals(String.valueOf(version))) {
            Trace.netPrintln("Jar cache: " + url + " version " + version + " is cached");
            return jar;
        }
        URLConnection uc = url.openConnection();
        if (version == -1 && jar.exists()) {
            uc.setIfModifiedSince(jar.lastModified());
        }
        if (uc instanceof HttpURLConnection
            && ((HttpURLConnection) uc).getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
            Trace.netPrintln("Jar cache: " + url + " is not modified");
            return jar;
        }
        InputStream in;
        try {
            in = uc.getInputStream();
        } catch (FileNotFoundException e) {
            throw new EntryNotFoundException(url + " not found");
        }
        Trace.netPrintln("Jar cache: downloading " + url + " into " + jar);
        // A new file is moved over the old one, which a class loader may still have open.
        dir.mkdirs();
        File tmp = new File(dir, jar.getName() + ".tmp");
        try {
            Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            in.close();
        }
        tmp.setLastModified(uc.getLastModified());
        Files.move(tmp.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(ver.toPath(), String.valueOf(version));
        return jar;
    }
}
