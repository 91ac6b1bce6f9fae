/*
 * Tests applets and beans restored from serialized files. An applet with a changed field is
 * written with ObjectOutputStream both beside the page and inside its archive. The viewer, given
 * java_object or object, must bring it back with the saved state and call start but not init. A
 * second test serializes an AWT Label, which is not an applet, and expects the viewer to show it
 * with no applet.
 */
package sun.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Label;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import browser.Browser;

class SerializedAppletTest {
    @Test
    void aSerializedAppletBesideThePageOrInItsArchiveStartsInItsSavedStateWithoutInit() throws Exception {
        PluginTestSupport.startPlugin(0, "", "", null);
        Path site = Files.createTempDirectory("site");
        Path jar = PluginTestSupport.jar(site, "s.jar", null, "app.Saved",
            "package app; public class Saved extends java.applet.Applet { public int count; public boolean started;"
            + " public void init() { count = -1; } public void start() { started = true; } }");
        // The class is loaded from the jar itself, so the stream names app.Saved just as the
        // viewer will load it from the archive. count 5 differs from the -1 that init would set.
        try (URLClassLoader l = new URLClassLoader(new URL[] { jar.toUri().toURL() });
             ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(site.resolve("saved.ser")))) {
            Object applet = l.loadClass("app.Saved").getConstructor().newInstance();
            applet.getClass().getField("count").set(applet, 5);
            out.writeObject(applet);
        }
        // A zip file system on the jar copies the same bytes in as the entry in.ser.
        try (FileSystem fs = FileSystems.newFileSystem(jar)) {
            Files.copy(site.resolve("saved.ser"), fs.getPath("in.ser"));
        }
        PluginTestSupport.Page page = new PluginTestSupport.Page();
        URL url = new URL(PluginTestSupport.serve(site), "page.html");
        Browser.Viewer v = null;
        // saved.ser exists only beside the page, and in.ser only inside s.jar.
        for (String ser : new String[] { "saved", "in" }) {
            v = page.run(url, "java_object=" + ser + ".ser", "archive=s.jar", "width=9", "height=9");
            PluginTestSupport.waitFor(v::isActive);
            Object applet = v.getApplet();
            // count still 5 shows init was not run; started true shows start was.
            assertEquals(5, applet.getClass().getField("count").get(applet));
            assertEquals(true, applet.getClass().getField("started").get(applet));
            // The viewer's name is the file name without .ser.
            assertEquals(ser, v.getName());
        }
        // The object attribute is also read. lost.ser exists nowhere, so an error status names it
        // while the previous viewer stays active.
        page.run(url, "object=lost.ser", "archive=s.jar");
        PluginTestSupport.waitFor(() -> page.statuses.stream().anyMatch(s -> s.startsWith("error") && s.contains("lost.ser")));
        assertEquals(true, v.isActive());
    }

    @Test
    void aSerializedBeanIsShownWrappedInABeansApplet() throws Exception {
        PluginTestSupport.startPlugin(0, "", "", null);
        Path site = Files.createTempDirectory("site");
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(site.resolve("label.ser")))) {
            out.writeObject(new Label("saved text"));
        }
        Browser.Viewer v = new PluginTestSupport.Page().run(new URL(PluginTestSupport.serve(site), "page.html"),
            "object=label.ser", "width=9", "height=9");
        PluginTestSupport.waitFor(() -> v.isActive());
        // A Label is not an applet, so no applet is returned and the viewed object holds the
        // restored Label.
        assertNull(v.getApplet());
        assertEquals("saved text", ((Label) v.getViewedObject()).getText());
        assertEquals("label", v.getName());
    }
}
