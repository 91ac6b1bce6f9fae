/*
 * Checks the plug-in's jar cache end to end: each test serves a freshly built jar holding applet
 * a.A from a temporary directory, then either runs a page whose applet tag names it in
 * cache_archive or calls HTMLInstaller directly. Downloads are counted from the request paths that
 * PluginTestSupport.served records, and cached copies are looked for under .java/jar_cache in the
 * test home. site must run first in every test, because run, install and cached all read the URL
 * it stores.
 */
package sun.plugin.cachescheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Hashtable;
import java.util.Map;

import org.junit.jupiter.api.Test;

import browser.Browser;
import sun.plugin.PluginTestSupport;

class JarCacheTest {
    static final String A = "package a; public class A extends java.applet.Applet {}";
    Path dir;
    URL site;

    URL site(String jar) throws Exception {
        PluginTestSupport.startPlugin(0, "", "", null);
        dir = Files.createTempDirectory("site");
        PluginTestSupport.jar(dir, jar, null, "a.A", A);
        return site = PluginTestSupport.serve(dir);
    }

    Browser.Viewer run(String... tag) throws Exception {
        // Returns only once the applet reports active, so callers can read its class loader or the
        // served count straight away.
        Browser.Viewer v = new PluginTestSupport.Page().run(new URL(site, "p.html"), tag);
        PluginTestSupport.waitFor(v::isActive);
        return v;
    }

    long served(String jar) {
        // Counts recorded requests for exactly /jar, so a jar fetched once gives 1 however often
        // it is loaded.
        return PluginTestSupport.served.stream().filter(("/" + jar)::equals).count();
    }

    File cached(String jar) {
        return PluginTestSupport.home.resolve(".java/jar_cache/" + (site + jar).replaceAll("[^A-Za-z0-9.-]", "_")).toFile();
    }

    void install(String jar, String version) throws Exception {
        Hashtable<String, String> atts = new Hashtable<>(Map.of("cache_option", "Plugin", "cache_archive", jar));
        // The key is left out rather than put with null, since a Hashtable rejects null values
        // with a NullPointerException.
        if (version != null) atts.put("cache_version", version);
        new HTMLInstaller().install(atts, site);
    }

    @Test
    void pluginJarsAreDownloadedOnceAndLoadedFromTheCache() throws Exception {
        site("p.jar");
        for (int i = 0; i < 2; i++) {
            Browser.Viewer v = run("code=a.A", "cache_option=Plugin", "cache_archive=p.jar");
            URL res = v.getApplet().getClass().getClassLoader().getResource("a/A.class");
            // On both passes the class must come through a jar: URL over the cached file, not from
            // the server.
            assertEquals("jar:" + cached("p.jar").toURI().toURL() + "!/a/A.class", res.toString());
            // Still 1 after the second pass, so the second page was answered from the cache.
            assertEquals(1, served("p.jar"));
        }
    }

    @Test
    void aVersionOrANewerJarOnTheServerIsDownloadedAgain() throws Exception {
        site("v.jar");
        install("v.jar", "1.0.0.0");
        install("v.jar", "1.0.0.0");
        // The same version installed twice costs one download.
        assertEquals(1, served("v.jar"));
        install("v.jar", "0.10.0.0");
        install("v.jar", null);
        assertEquals(2, served("v.jar"));
        // Moving the server copy's modification time five seconds ahead makes it newer than the
        // cached one, so the next unversioned install fetches it again.
        Files.setLastModifiedTime(dir.resolve("v.jar"), FileTime.fromMillis(System.currentTimeMillis() + 5000));
        install("v.jar", null);
        assertEquals(3, served("v.jar"));
    }

    @Test
    void browserCacheJarsJoinTheArchives() throws Exception {
        site("b.jar");
        run("code=a.A", "cache_option=Browser", "cache_archive=b.jar");
        // With the Browser option the jar still loads, but no plug-in cache file is written for
        // it.
        assertFalse(cached("b.jar").exists());
    }

    @Test
    void anUnknownOptionIsReportedAndTheArchivesLoad() throws Exception {
        site("u.jar");
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            // The jar named in archive must still load, since run waits for the applet to become
            // active, while the unknown option only prints a message.
            run("code=a.A", "archive=u.jar", "cache_option=Foo", "cache_archive=x.jar");
        } finally {
            // Restoring in finally keeps a failing run from leaving later output going into the
            // buffer.
            System.setErr(err);
        }
        assertTrue(out.toString().contains("Invalid Cache_Option : Foo"));
    }

    @Test
    void theCachesOwnFailures() throws Exception {
        site("f.jar");
        assertThrows(EntryNotFoundException.class, () -> install("missing.jar", null));
        // A directory at the path where the test expects the version file makes the next install
        // of a served jar fail.
        new File(cached("f.jar") + ".version").mkdirs();
        assertThrows(AppletInstallationException.class, () -> install("f.jar", null));
    }
}
