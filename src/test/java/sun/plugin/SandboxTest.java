package sun.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class SandboxTest {
    static final String TRY = "public static String log = \"\"; static void t(String n, java.util.concurrent.Callable<?> c) {"
        + " try { c.call(); log += n + \" ok;\"; } catch (Throwable e) { log += n + \" \" + e.getMessage() + \";\"; } }";
    static final String DENIED = "access denied \\(\"java.\\w+.\\w+\" \"([^\"]*)\".*?\\)";

    /** Runs the applet from a.jar in dir over http; answers its log with each refusal shortened to the permission's name. */
    static String run(Path dir, String code) throws Exception {
        PluginTestSupport.startPlugin(0, "", "", null);
        var page = new PluginTestSupport.Page();
        var viewer = page.run(new URL(PluginTestSupport.serve(dir), "p.html"), "code=" + code, "archive=a.jar");
        PluginTestSupport.waitFor(() -> viewer.isActive() || page.statuses.toString().contains("error"));
        return viewer.getApplet() == null ? page.statuses.toString().replaceAll(DENIED, "$1")
            : ((String) viewer.getApplet().getClass().getField("log").get(null)).replaceAll(DENIED, "$1");
    }

    @Test
    void anUnsignedAppletIsSandboxedButReachesItsHostAndTheOpenProperties() throws Exception {
        Path dir = Files.createTempDirectory("site");
        String f = dir.resolve("a.jar").toString();
        PluginTestSupport.jar(dir, "a.jar", null, "A", "public class A extends java.applet.Applet { " + TRY
            + " public void init() { String f = \"" + f + "\";"
            + " t(\"read\", () -> new java.io.FileInputStream(f)); t(\"write\", () -> new java.io.FileOutputStream(f + 2));"
            + " t(\"exit\", () -> { System.exit(3); return null; }); t(\"sun\", () -> Class.forName(\"sun.plugin.AppletViewer\"));"
            + " t(\"host\", () -> new java.net.URL(getCodeBase(), \"a.jar\").openStream().read());"
            + " t(\"props\", () -> System.getProperty(\"java.version\") + System.getProperty(\"os.name\"));"
            + " t(\"home\", () -> System.getProperty(\"user.home\")); } }");
        assertEquals("read " + f + ";write " + f + "2;exit exitVM.3;sun accessClassInPackage.sun.plugin;host ok;props ok;home user.home;",
            run(dir, "A"));
    }

    @Test
    void anAppletJarDefinesNoJavaSunOrNetscapeClassesButUsesNetscapeOnes() throws Exception {
        Path dir = Files.createTempDirectory("site");
        PluginTestSupport.jar(dir, "a.jar", null, "B", "public class B extends java.applet.Applet { " + TRY
            + " public void init() { t(\"js\", () -> netscape.javascript.JSObject.class);"
            + " t(\"ns\", () -> Class.forName(\"netscape.x.N\")); t(\"java\", () -> Class.forName(\"java.x.J\")); } }",
            "netscape.x.N", "package netscape.x; public class N {}", "java.x.J", "package java.x; public class J {}",
            "sun.x.S", "package sun.x; public class S extends java.applet.Applet {}");
        assertEquals("js ok;ns defineClassInPackage.netscape.x;java defineClassInPackage.java.x;", run(dir, "B"));
        assertTrue(run(dir, "sun.x.S").contains("error: java.security.AccessControlException: defineClassInPackage.sun.x"));
    }
}
