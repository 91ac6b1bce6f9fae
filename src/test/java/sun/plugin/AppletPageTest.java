/*
 * Runs the applet source in APPLET from a jar served out of a temporary site, through pages driven
 * by the test browser. It checks the applet context, loader sharing per codebase, the local applet
 * folder and the timing of onCloseTemp. The plug-in is started and the site built once for the
 * class. Tests that need a loader of their own serve the site again and use that codebase. Applets
 * are reached by reflection through call, since this code cannot refer to app.A directly.
 */
package sun.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import browser.Browser;

class AppletPageTest {
    /**
     * The static counter n is bumped in init, so count reads 2 when two applets share one loaded
     * class and 1 in a new loader. local holds local.Lib's name only if that class is visible to
     * the applet's loader, and stays null otherwise.
     */
    static final String APPLET = "package app; import java.applet.*; import java.util.*; public class A extends Applet {"
        + " public static int n; public int count; public String local;"
        + " public void init() { count = ++n; try { local = Class.forName(\"local.Lib\").getName(); } catch (Throwable e) { } }"
        + " public String hello() { return \"hello from \" + getParameter(\"name\"); }"
        + " public String call(String name) { return ((A) getAppletContext().getApplet(name)).hello(); }"
        + " public int applets() { return Collections.list(getAppletContext().getApplets()).size(); }"
        + " public Object[] media() throws Exception { showStatus(\"busy\"); getAppletContext().showDocument(new java.net.URL(getCodeBase(), \"next.html\"), \"_blank\");"
        + "  return new Object[] { new javax.swing.ImageIcon(getImage(getCodeBase(), \"dot.png\")).getIconWidth(), getAudioClip(getCodeBase(), \"beep.wav\") }; } }";

    static Path site;
    static URL base;

    @BeforeAll
    static void start() throws Exception {
        PluginTestSupport.startPlugin(0, "", "", null);
        site = Files.createTempDirectory("site");
        PluginTestSupport.jar(site, "a.jar", null, "app.A", APPLET);
        // A 7 by 3 image, so the icon width that media returns first must be 7.
        ImageIO.write(new BufferedImage(7, 3, BufferedImage.TYPE_INT_RGB), "png", site.resolve("dot.png").toFile());
        Files.write(site.resolve("beep.wav"), Files.readAllBytes(Path.of(AppletPageTest.class.getResource("/beep.wav").toURI())));
        base = PluginTestSupport.serve(site);
    }

    /**
     * Invokes the first public method with this name. When none matches, it reads the public field
     * of that name instead. Overloads are not told apart.
     */
    static Object call(Browser.Viewer v, String method, Object... args) throws Exception {
        for (var m : v.getApplet().getClass().getMethods()) {
            if (m.getName().equals(method)) {
                return m.invoke(v.getApplet(), args);
            }
        }
        return v.getApplet().getClass().getField(method).get(v.getApplet());
    }

    static Browser.Viewer run(PluginTestSupport.Page page, URL codebase, String name) throws Exception {
        // name is both what hello reports through getParameter and what call uses to look an
        // applet up.
        Browser.Viewer v = page.run(new URL(codebase, "page.html"), "code=app.A", "archive=a.jar", "name=" + name, "width=50%", "height=9");
        PluginTestSupport.waitFor(() -> v.isActive());
        return v;
    }

    @Test
    void appletsOfAPageFindEachOtherAndReachTheBrowser() throws Exception {
        PluginTestSupport.Page page = new PluginTestSupport.Page();
        Browser.Viewer first = run(page, base, "first");
        run(page, base, "second");
        // first reaches second through the shared context and calls hello on it.
        assertEquals("hello from second", call(first, "call", "second"));
        // Both applets on the page are listed.
        assertEquals(2, call(first, "applets"));
        Object[] media = (Object[]) call(first, "media");
        assertEquals(7, media[0]);
        assertNotNull(media[1]);
        assertTrue(page.statuses.contains("busy"));
        // The page records showDocument as "document <url> <target>", with next.html resolved
        // against the codebase.
        assertTrue(page.statuses.contains("document " + base + "next.html _blank"));
    }

    @Test
    void appletsOfOneCodebaseShareTheirLoaderUntilTheLastCloses() throws Exception {
        // A codebase of its own, so no earlier test's applets hold references to this loader.
        URL codebase = PluginTestSupport.serve(site);
        PluginTestSupport.Page page = new PluginTestSupport.Page();
        Browser.Viewer one = run(page, codebase, "one");
        Browser.Viewer two = run(page, codebase, "two");
        ClassLoader loader = one.getApplet().getClass().getClassLoader();
        assertSame(loader, two.getApplet().getClass().getClassLoader());
        // a.jar is on the shared loader once, not once per viewer.
        assertEquals(1, ((URLClassLoader) loader).getURLs().length);
        // Two's init found n already at 1, so both applets ran the same loaded class.
        assertEquals(2, call(two, "count"));
        one.onCloseTemp(5000);
        two.onCloseTemp(5000);
        Browser.Viewer three = run(page, codebase, "three");
        // After both closes, the last reference is gone and app.A comes from a new loader, so n
        // restarts and count is 1.
        assertNotSame(loader, three.getApplet().getClass().getClassLoader());
        assertEquals(1, call(three, "count"));
    }

    @Test
    void theJarsOfTheLocalAppletFolderAreOnEveryLoader() throws Exception {
        Path javaHome = Files.createTempDirectory("jre");
        Files.createDirectories(javaHome.resolve("lib/applet"));
        PluginTestSupport.jar(javaHome.resolve("lib/applet"), "local.jar", null, "local.Lib", "package local; public class Lib { }");
        String realHome = System.getProperty("java.home");
        // java.home is swapped only for the first run and restored in finally, so later tests see
        // the real one.
        System.setProperty("java.home", javaHome.toString());
        try {
            assertEquals("local.Lib", call(run(new PluginTestSupport.Page(), PluginTestSupport.serve(site), "l"), "local"));
        } finally {
            System.setProperty("java.home", realHome);
        }
        // With java.home restored, local.Lib is not found and local stays null.
        assertNull(call(run(new PluginTestSupport.Page(), PluginTestSupport.serve(site), "m"), "local"));
    }

    @Test
    void onCloseTempClosesRunningAndLoadingAppletsWithinItsTimeout() throws Exception {
        PluginTestSupport.Page page = new PluginTestSupport.Page();
        Browser.Viewer running = run(page, PluginTestSupport.serve(site), "running");
        long t0 = System.currentTimeMillis();
        running.onCloseTemp(3000);
        assertTrue(System.currentTimeMillis() - t0 < 3000);
        // The running applet must stop well inside the 3000 ms timeout, with its handler thread
        // ended and no applet left.
        assertFalse(running.getAppletHandlerThread().isAlive());
        assertNull(running.getApplet());

        // This server accepts connections but never answers, so the second applet is still loading
        // when onCloseTemp is called.
        try (ServerSocket silent = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            Browser.Viewer loading = page.run(new URL("http://127.0.0.1:" + silent.getLocalPort() + "/page.html"),
                "code=app.A", "archive=a.jar", "width=9", "height=9");
            try (Socket s = silent.accept()) {
                t0 = System.currentTimeMillis();
                loading.onCloseTemp(3000);
                assertTrue(System.currentTimeMillis() - t0 < 3000);
                // The 404 is written only after onCloseTemp has returned, which releases the
                // blocked download so the handler thread can finish.
                s.getOutputStream().write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes());
            }
            // Waits up to 3000 ms for the handler thread, then checks that it ended with no
            // applet.
            loading.getAppletHandlerThread().join(3000);
            assertFalse(loading.getAppletHandlerThread().isAlive());
            assertNull(loading.getApplet());
        }
    }
}
