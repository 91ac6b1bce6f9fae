/*
 * Checks what an unsigned applet loaded over http may do. run builds and serves a.jar, runs the
 * class named by code, and returns the applet's static log. If no applet came up it returns the
 * page's status lines instead. applet builds source for an applet whose init runs named probes
 * through t, each logging "name ok;" or "name message;".
 */
package sun.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class SandboxTest {
    /** Runs code from a.jar over http: its log, or the statuses if it fails; refusals cut to the permission. */
    static String run(String code, String... classAndSource) throws Exception {
        PluginTestSupport.startPlugin(0, "", "", null);
        var dir = Files.createTempDirectory("site");
        PluginTestSupport.jar(dir, "a.jar", null, classAndSource);
        var page = new PluginTestSupport.Page();
        var viewer = page.run(new URL(PluginTestSupport.serve(dir), "p.html"), "code=" + code, "archive=a.jar");
        // Waiting ends when the applet is active or when any status mentions an error.
        PluginTestSupport.waitFor(() -> viewer.isActive() || page.statuses.toString().contains("error"));
        Object log = viewer.getApplet() == null ? page.statuses : viewer.getApplet().getClass().getField("log").get(null);
        // Cuts an access-denied text to its second quoted field. For example
        // ("java.io.FilePermission" "pom.xml" "read") becomes pom.xml, and
        // ("java.lang.RuntimePermission" "exitVM.3") becomes exitVM.3.
        return log.toString().replaceAll("access denied \\(\"[\\w.]+\" \"([^\"]*)\".*?\\)", "$1");
    }

    static String applet(String name, String init) {
        // t catches any Throwable, so one refused probe is logged and init goes on to the next.
        return "public class " + name + " extends java.applet.Applet { public static String log = \"\";"
            + " void t(String n, java.util.concurrent.Callable<?> c) { try { c.call(); log += n + \" ok;\"; }"
            + " catch (Throwable e) { log += n + \" \" + e.getMessage() + \";\"; } } public void init() { " + init + " } }";
    }

    @Test
    void unsignedAppletIsSandboxedButReachesHostAndOpenProperties() throws Exception {
        // Reading and writing local files, exiting, reaching sun.plugin and reading user.home are
        // refused. Reading a.jar back from its own host and reading java.version and os.name are
        // allowed.
        assertEquals("read pom.xml;write target/x;exit exitVM.3;sun accessClassInPackage.sun.plugin;host ok;props ok;home user.home;",
            run("A", "A", applet("A", "t(\"read\", () -> new java.io.FileInputStream(\"pom.xml\"));"
            + " t(\"write\", () -> new java.io.FileOutputStream(\"target/x\")); t(\"exit\", () -> { System.exit(3); return 0; });"
            + " t(\"sun\", () -> Class.forName(\"sun.plugin.AppletViewer\"));"
            + " t(\"host\", () -> new java.net.URL(getCodeBase(), \"a.jar\").openStream().read());"
            + " t(\"props\", () -> System.getProperty(\"java.version\") + System.getProperty(\"os.name\"));"
            + " t(\"home\", () -> System.getProperty(\"user.home\"));")));
    }

    @Test
    void jarDefinesNoJavaSunNetscapeClassesButUsesNetscape() throws Exception {
        // Pairs of class name and source: B plus classes in netscape.x, java.x and sun.x, all in
        // one jar.
        String[] jar = { "B", applet("B", "t(\"js\", () -> netscape.javascript.JSObject.class);"
            + " t(\"ns\", () -> Class.forName(\"netscape.x.N\")); t(\"java\", () -> Class.forName(\"java.x.J\"));"),
            "netscape.x.N", "package netscape.x; public class N {}", "java.x.J", "package java.x; public class J {}",
            "sun.x.S", "package sun.x; public class S extends java.applet.Applet {}" };
        // The JSObject class from the platform can be used, but the jar may not define classes in
        // netscape.x or java.x.
        assertEquals("js ok;ns defineClassInPackage.netscape.x;java defineClassInPackage.java.x;",
            run("B", jar));
        // With the applet class itself in sun.x it never loads, so the statuses are returned:
        // loading, then the refusal.
        assertEquals("[loading sun.x.S, error: java.security.AccessControlException: defineClassInPackage.sun.x]",
            run("sun.x.S", jar));
    }
}
