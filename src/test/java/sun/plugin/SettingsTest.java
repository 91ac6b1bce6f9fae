/*
 * Checks the plug-in's settings: user properties over system properties, the protocol handler
 * list, the Java console, the proxy and trace reports at start-up, and message lookup. Start-up in
 * this JVM runs once with the console on and my.setting=user. Cases that need another start-up run
 * a new JVM through java(), which relaunches the current java command with the same JVM options
 * and class path and returns its merged output.
 */
package sun.plugin;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.WindowEvent;
import java.lang.management.ManagementFactory;
import java.nio.file.*;
import java.util.*;

import org.junit.jupiter.api.*;

class SettingsTest {
    @BeforeAll
    static void start() throws Exception {
        // A system value is set first so the test can show the file's value winning.
        System.setProperty("my.setting", "system");
        // The plug-in appends its own handler package to this value, separated by "|".
        System.setProperty("java.protocol.handler.pkgs", "my");
        // This start-up counts only if it is the first in the JVM, since later calls are ignored.
        PluginTestSupport.startPlugin(0, "", "", "javaplugin.console=true\nmy.setting=user\n");
    }

    /** The start-up alone, for java(): ptype phost pURLs ~/.java/properties. */
    public static void main(String[] a) throws Exception {
        // Arguments are ptype, phost, pURLs and the properties text. The exit ends the process
        // even if AWT threads remain.
        PluginTestSupport.startPlugin(Integer.parseInt(a[0]), a[1], a[2], a[3]);
        System.exit(0);
    }

    static String java(String arg, String... args) throws Exception {
        // getInputArguments carries over JVM options such as -D settings.
        List<String> cmd = new ArrayList<>(List.of(ProcessHandle.current().info().command().get()));
        cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), arg));
        cmd.addAll(List.of(args));
        // Merged stdout and stderr, read until the child process closes them.
        return new String(new ProcessBuilder(cmd).redirectErrorStream(true).start().getInputStream().readAllBytes());
    }

    @Test
    void userSettingsGoOverSystemProperties() {
        assertEquals("user", System.getProperty("my.setting"));
        assertEquals("my|sun.plugin.protocol.jdk12", System.getProperty("java.protocol.handler.pkgs"));
    }

    @Test
    void javaDisabledSaysSoAndRunsNoApplet() throws Exception {
        // A separate home whose properties turn Java off, handed to the child JVM through
        // -Duser.home.
        Path dir = Files.createDirectories(Files.createTempDirectory("home").resolve(".java"));
        Files.writeString(dir.resolve("properties"), "javaplugin.enabled=false");
        Files.writeString(dir.resolve("p.html"), "<applet code=A>");
        // The child runs headless and opens the page; the only output is the message.
        assertEquals("Java is not enabled in the plug-in settings\n", java("-Duser.home=" + dir.getParent(),
            "-Djava.awt.headless=true", "browser.Browser", dir + "/p.html"));
    }

    @Test
    void consoleShowsStartupReportAppletOutputHelpAndHides() throws Exception {
        // The console frame is found by its title, and its first component is taken as the text
        // area.
        Frame console = Arrays.stream(Frame.getFrames()).filter(f -> f.getTitle().equals("Java Console")).findAny().get();
        TextArea text = (TextArea) console.getComponent(0);
        // The applet prints to System.err, and the line must appear in the console.
        SandboxTest.run("A", "A", SandboxTest.applet("A", "System.err.println(\"hi\");"));
        assertTrue(text.getText().contains("\nhi\n"));
        assertTrue(console.isVisible() && text.getText().startsWith("Applet Plug-in\nUsing JRE version "
            + System.getProperty("java.version") + " " + System.getProperty("java.vm.name") + "\nUser home directory = "
            + PluginTestSupport.home + "\nProxy Configuration: No proxy\n\nThis window shows"), text.getText());
        // A window-closing event must hide the console.
        console.dispatchEvent(new WindowEvent(console, WindowEvent.WINDOW_CLOSING));
        assertFalse(console.isVisible());
    }

    @Test
    void proxyReportFollowsTypeAndOverride() throws Exception {
        String on = "javaplugin.proxy.usebrowsersettings=false\n";
        // Each case is ptype, phost, pURLs, the properties text and the text expected. With
        // usebrowsersettings=false, the settings value c:81 is reported as manual even for ptype
        // 2, and ptype 1 with p:80 reports no proxy.
        String[][] cases = { { "1", "p:80", "a,b", "", "Manual Configuration\n     Proxy: p:80\n     Proxy Overrides: a,b\n" },
            { "2", "", "", "", ": Automatic Proxy" }, { "3", "", "", "", ": Browser Proxy" },
            { "2", "", "", on + "javaplugin.proxy.settings=c:81", "settings.\nProxy Configuration: Manual Configuration\n     Proxy: c:81" },
            { "1", "p:80", "", on, ": No proxy" } };
        for (String[] c : cases) {
            assertTrue(java("sun.plugin.SettingsTest", c).contains(c[4]), c[4]);
        }
    }

    @Test
    void traceOnPrintsTraceLines() throws Exception {
        // With tracing on, start-up prints the property as a line.
        assertTrue(java("-Djavaplugin.trace=true", "sun.plugin.SettingsTest", "0", "", "", "").contains("javaplugin.trace = true\n"));
    }

    @Test
    void missingMessageKeyAnswersKey() {
        // An unknown key is answered with the key itself, both as a one-element array and as text.
        assertArrayEquals(new String[] { "no.key" }, AppletViewer.getMessageArray("no.key"));
        assertEquals("no.key", AppletViewer.getMessage("no.key"));
    }
}
