/*
 * Two end-to-end runs of the applet viewer. The first compiles an applet into a jar and serves it
 * over loopback http. It runs the applet from a page tag that carries a parameter, then stops and
 * closes it and checks the lifecycle order the applet logged. The second points the tag at a class
 * that does not exist and checks how the failure is reported.
 */
package sun.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.net.URL;

import org.junit.jupiter.api.Test;

import browser.Browser;
import sun.applet.AppletPanel;

class AppletRunTest {
    @Test
    void runsAnAppletFromAJarWithItsParamAndClosesIt() throws Exception {
        // Only the first call in the JVM does the start-up, so every test may call it whatever
        // order the tests run in.
        PluginTestSupport.startPlugin(0, "", "", null);
        Path dir = Files.createTempDirectory("site");
        PluginTestSupport.jar(dir, "hello.jar", null, "app.Hello",
            "package app; public class Hello extends java.applet.Applet {"
            + " public static String log = \"\";"
            + " public void init() { log += \"init \" + getParameter(\"greeting\") + \";\"; }"
            + " public void start() { log += \"start;\"; } public void stop() { log += \"stop;\"; }"
            + " public void destroy() { log += \"destroy;\"; } }");
        URL site = PluginTestSupport.serve(dir);
        PluginTestSupport.Page page = new PluginTestSupport.Page();
        Browser.Viewer viewer = page.run(new URL(site, "page.html"), "code=app.Hello.class",
            "archive=hello.jar", "width=100", "height=50", "greeting=hi");
        PluginTestSupport.waitFor(() -> viewer.isActive());
        // The class is kept now because after the close the viewer returns no applet (checked
        // below), yet the static log is still needed.
        Class<?> c = viewer.getApplet().getClass();
        // The viewer's name, less its first four characters, must be the applet's simple class
        // name.
        assertEquals("Hello", viewer.getName().substring(4));
        viewer.appletStop();
        // The log is read only once the handler thread has ended (waiting at most 5 s), so the
        // destroy step has been written to it.
        viewer.onClose(1000);
        viewer.getAppletHandlerThread().join(5000);
        // log is a static field, so it is read with a null receiver through the class kept above.
        assertEquals("init hi;start;stop;destroy;", c.getField("log").get(null));
        assertNull(viewer.getApplet());
    }

    @Test
    void aMissingCodeClassShowsTheFailure() throws Exception {
        PluginTestSupport.startPlugin(0, "", "", null);
        URL site = PluginTestSupport.serve(Files.createTempDirectory("site"));
        PluginTestSupport.Page page = new PluginTestSupport.Page();
        Browser.Viewer viewer = page.run(new URL(site, "page.html"), "code=Missing.class", "width=10", "height=10");
        // The missing class shows up only as a status line naming the ClassNotFoundException, so
        // the page's statuses are polled.
        PluginTestSupport.waitFor(() -> page.statuses.stream().anyMatch(s -> s.contains("ClassNotFoundException")));
        assertNull(viewer.getApplet());
        // No applet came up, so the viewer still shows its loading message.
        assertTrue(viewer.getWaitingMessage().startsWith("Loading Java Applet"));
    }
}
