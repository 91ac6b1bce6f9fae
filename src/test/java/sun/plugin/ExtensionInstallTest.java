/*
 * Tests installing the packages an applet's manifest asks for. Each test builds an applet jar
 * whose manifest lists one package with its specification version and a URL under site/pkg. It
 * runs the applet, answers the install dialog by clicking a labelled button, and waits for the
 * applet to become active. The applet's constructor loads the package's class x.L, so it comes up
 * only once that package can be loaded. Package jars are made by pkg and signed with the JDK's
 * keytool and jarsigner, and installed packages end up in ext under the test user home.
 */
package sun.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static sun.plugin.PluginTestSupport.waitFor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.jar.Manifest;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import browser.Browser;

class ExtensionInstallTest {
    /**
     * Label of the dialog button that grants for this session; the other tests also click "Grant
     * always" and "Deny".
     */
    static final String YES = "Grant this session";
    /**
     * pk is the pkg folder inside the served folder, so a jar placed there is fetched as site +
     * "pkg/" + name.
     */
    Path ext, dir = Files.createTempDirectory("site"), pk = Files.createDirectories(dir.resolve("pkg"));
    URL site = PluginTestSupport.serve(dir);
    PluginTestSupport.Page page = new PluginTestSupport.Page();

    ExtensionInstallTest() throws Exception {
        PluginTestSupport.startPlugin(0, "", "", null);
        // ext can only be resolved after startPlugin, because home is set there.
        ext = PluginTestSupport.home.resolve(".java/ext");
    }

    @Test
    void aRawPackageInstallsOnYesAndIsNotAskedForAgain() throws Exception {
        // Version 2 is served while applet a asks for 1.5. Applet b then asks for 2 and has no
        // dialog answered for it, so it can only come up if no second dialog is shown.
        sign(pkg(pk, "raw", "2"));
        Browser.Viewer v = run("a", "raw", "1.5");
        assertEquals("The applet require the installation of raw\n from " + site + "pkg/raw.jar", answer(YES));
        waitFor(v::isActive);
        waitFor(run("b", "raw", "2")::isActive);
    }

    @Test
    void aJavaInstallerInstallsThePackage() throws Exception {
        // The real package j.jar sits at the site root. The installer jar at pkg/j.jar has a
        // Main-Class that copies site/j.jar into the folder given as its first argument.
        pkg(dir, "j", "1");
        sign(PluginTestSupport.jar(pk, "j.jar", man("Main-Class", "i.S"), "i.S", "package i; import java.nio.file.*;"
            + " public class S { public static void main(String[] a) throws Exception { Files.copy(new java.net.URL(\""
            + site + "j.jar\").openStream(), Path.of(a[0], \"j.jar\")); } }"));
        Browser.Viewer v = run("a", "j", "1");
        answer("Grant always");
        waitFor(v::isActive);
    }

    @Test
    void aNativeInstallerRunsFromAFolderWithASpace() throws Exception {
        // The native installer is a shell script named i, kept in a folder whose name contains a
        // space. It copies n.jar from the site root into ext.
        Path w = Files.createDirectories(dir.resolve("a b"));
        Files.writeString(w.resolve("i"), "#!/bin/sh\ncp " + pkg(dir, "n", "1") + " " + ext);
        Path j = PluginTestSupport.jar(pk, "n.jar", man("Extension-Name", "n", "Specification-Version", "1",
            "Extension-Installation", "i"), "n.L", "package n; public class L {}");
        // Adds the script as the top-level entry i, the name given by Extension-Installation.
        tool("jar", "uf", "" + j, "-C", "" + w, "i");
        sign(j);
        // user.dir is set to the folder with the space in its name.
        System.setProperty("user.dir", "" + w);
        Browser.Viewer v = run("a", "n", "1");
        answer(YES);
        waitFor(v::isActive);
    }

    @Test
    void anOlderPackageAsksForTheUpgradeAndNoOrUnsignedFailsWithTheReason() throws Exception {
        // 1.2 is installed and 1.10 is asked for. The expected message asks for a newer version,
        // so 1.10 must count as later than 1.2, as it does when the parts are compared as numbers
        // (10 > 2) rather than as text.
        pkg(ext, "old", "1.2");
        pkg(pk, "old", "1.10");
        run("a", "old", "1.10");
        assertEquals("The applet requires a newer version (specification1.10) of extension old\n from "
            + site + "pkg/old.jar", answer("Deny"));
        waitFor(() -> page.statuses.stream().anyMatch(s -> s.contains("denied installation")));
        run("b", "old", "1.10");
        answer(YES);
        // The second try is granted, but the package jar was never signed, so it fails with "not
        // signed".
        waitFor(() -> page.statuses.stream().anyMatch(s -> s.endsWith("not signed")));
        // Neither the denial nor the unsigned failure may add or rename anything: only the one old
        // jar stays in ext.
        assertEquals(1, ext.toFile().list((d, f) -> f.startsWith("old")).length);
    }

    /** Runs applet app.a from jar a; it needs package x, specification v, from site/pkg/x.jar. */
    Browser.Viewer run(String a, String x, String v) throws Exception {
        // Per-package manifest keys carry the package name and a dash as prefix. The archive name
        // a has no .jar ending, and the class is app.a.
        PluginTestSupport.jar(dir, a, man("Extension-List", x, x + "-Extension-Name", x, x + "-Specification-Version",
            v, x + "-Implementation-URL", site + "pkg/" + x + ".jar"), "app." + a, "package app; public class " + a
            + " extends java.applet.Applet { public " + a + "() throws Exception { Class.forName(\"" + x + ".L\"); } }");
        return page.run(new URL(site, "p.html"), "code=app." + a, "archive=" + a);
    }

    /**
     * Builds site jar x.jar naming itself package x at version v, holding only the class x.L that
     * applets look up.
     */
    static Path pkg(Path in, String x, String v) throws Exception {
        return PluginTestSupport.jar(in, x + ".jar", man("Extension-Name", x, "Specification-Version", v),
            x + ".L", "package " + x + "; public class L {}");
    }

    /**
     * Reads the arguments as name, value pairs, so man("A", "1") sets A: 1. An odd count throws on
     * the missing last value.
     */
    static Manifest man(String... nv) {
        Manifest m = new Manifest();
        m.getMainAttributes().putValue("Manifest-Version", "1.0");
        for (int i = 0; i < nv.length; i += 2) {
            m.getMainAttributes().putValue(nv[i], nv[i + 1]);
        }
        return m;
    }

    /** Signs with a self-signed key, after adding a directory entry as jar tools do. */
    void sign(Path jar) throws Exception {
        // The keystore lives in the site folder, and each call runs genkeypair again with the same
        // alias k.
        String ks = dir + "/ks";
        Files.createDirectories(dir.resolve("d"));
        // An empty folder d is added so that the jar has a directory entry before signing.
        tool("jar", "uf", jar.toString(), "-C", dir.toString(), "d");
        tool("keytool", "-genkeypair", "-keystore", ks, "-storepass", "pw1234", "-alias", "k", "-dname", "CN=Me",
             "-keyalg", "EC");
        tool("jarsigner", "-keystore", ks, "-storepass", "pw1234", jar.toString(), "k");
    }

    static void tool(String... cmd) throws Exception {
        // cmd[0] becomes the tool of the running JDK, which changes the caller's array. The exit
        // code is not looked at, so a failed step shows only in later checks.
        cmd[0] = System.getProperty("java.home") + "/bin/" + cmd[0];
        new ProcessBuilder(cmd).inheritIO().start().waitFor();
    }

    static String answer(String button) throws Exception {
        // A one-element array lets the lambda hand back the option pane it finds.
        JOptionPane[] p = new JOptionPane[1];
        // The match stores as a side effect the first component of the first showing dialog's
        // content pane, cast to JOptionPane.
        waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing()
            && w instanceof JDialog && (p[0] = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0)) != null));
        // The option pane's second component is taken as the button row, and every button with the
        // exact label is clicked.
        for (Component b : ((Container) p[0].getComponent(1)).getComponents()) {
            if (((JButton) b).getText().equals(button)) {
                ((JButton) b).doClick();
            }
        }
        // The dialog's message is returned so tests can check its exact wording.
        return (String) p[0].getMessage();
    }
}
