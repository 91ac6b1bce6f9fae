/*
 * Exercises the plug-in's trust decision for signed applet jars, using real certificates made by
 * keytool and jars signed by jarsigner. keys builds, once for the class, two self-signed roots
 * with the same name, of which only root goes into a cacerts file that RootCACertificateStore
 * reads while java.home points at the key directory. Each test serves a.A signed with a chosen
 * chain, opens it in a Page, and answers the security dialog by finding and clicking Swing
 * components. The applet stores user.home, or no when the read is refused, in its static field r,
 * which tells full rights from the sandbox.
 */
package sun.plugin.security;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.*;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.*;
import java.util.function.Predicate;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.*;

import org.junit.jupiter.api.*;

import browser.Browser.Viewer;
import static sun.plugin.PluginTestSupport.*;

class TrustDeciderTest {
    /**
     * The real java.home, kept because keys changes the property and run needs the JDK tools from
     * here.
     */
    static final String JH = System.getProperty("java.home");
    static Path d;
    /**
     * Counter for certificate file names, shared by every test in the JVM so each call writes a
     * new file.
     */
    static int n;

    @BeforeAll
    static void keys() throws Exception {
        startPlugin(0, "", "", null);
        d = Files.createTempDirectory("keys");
        // Its Extension-Name lets another jar's manifest list it as an optional package.
        jar(d, "a.jar", man("Extension-Name: a\n"), "a.A", "package a; public class A extends java.applet.Applet {"
            + " public static String r; public void init() { try { r = System.getProperty(\"user.home\"); }"
            + " catch (SecurityException e) { r = \"no\"; } } }");
        // Both roots get the same name, CN=Root,O=TestCA, so a chain ending in fake reads like a
        // trusted one and only the key tells them apart.
        for (String k : "root fake".split(" ")) {
            kt("-genkeypair -dname CN=Root,O=TestCA -alias " + k);
            kt("-exportcert -rfc -file " + k + ".pem -alias " + k);
        }
        kt("-genkeypair -dname CN=Signer -alias signer");
        kt("-certreq -alias signer -file s.csr");
        kt("-genkeypair -dname CN=EE -alias ee");
        kt("-certreq -alias ee -file e.csr");
        // ee's certificate, signed by root; later it is the issuer in one of the chains that must
        // stay sandboxed.
        kt("-gencert -rfc -infile e.csr -outfile e.pem -alias root");
        Files.createDirectories(d.resolve("lib/security"));
        // Only root is imported, so fake stays untrusted.
        run("keytool -importcert -noprompt -file root.pem -storetype JKS -keystore lib/security/cacerts -storepass changeit");
        System.setProperty("java.home", d.toString()); // read once, by the root store
        new RootCACertificateStore();
        System.setProperty("java.home", JH);
    }

    static void run(String cmd) throws Exception {
        // The command line is split on single spaces, so no argument may contain one; output is
        // thrown away and a non-zero exit fails the test.
        assertEquals(0, new ProcessBuilder((JH + "/bin/" + cmd).split(" ")).directory(d.toFile()).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
    }

    static void kt(String args) throws Exception {
        run("keytool -keystore ks -storepass secret -keyalg RSA " + args);
    }

    static Manifest man(String attributes) throws Exception {
        return new Manifest(new ByteArrayInputStream(("Manifest-Version: 1.0\n" + attributes).getBytes()));
    }

    /** The signer's certificate from a CA (and options). */
    static String cert(String ca) throws Exception {
        // n goes up before use, so the first call writes c1; ca may carry further keytool options
        // after the alias, as the expired case does with -startdate and -validity.
        kt("-gencert -rfc -infile s.csr -outfile c" + ++n + " -alias " + ca);
        return "c" + n;
    }

    /** Serves a.jar signed with the chain cert, issuer. */
    static URL site(String cert, String issuer) throws Exception {
        Path s = Files.createTempDirectory("site"), c = s.resolve("c.pem");
        // The PEM chain is the signer certificate followed by the given issuer, and jarsigner
        // stores exactly that chain, right or wrong, in the signed jar.
        Files.writeString(c, Files.readString(d.resolve(cert)) + Files.readString(d.resolve(issuer)));
        // Runs in d, so a.jar here is the unsigned jar that keys built.
        run("jarsigner -keystore ks -storepass secret -certchain " + c + " -signedjar " + s + "/a.jar a.jar signer");
        return serve(s);
    }

    static Viewer open(URL site) throws Exception {
        return new Page().run(new URL(site, "p"), "code=a.A", "archive=a.jar", "width=9", "height=9");
    }

    static Object r(Viewer v) throws Exception {
        waitFor(v::isActive);
        // r is static, so the field is read with a null target.
        return v.getApplet().getClass().getField("r").get(null);
    }

    /** The match in the last showing window. */
    static <T> T find(Class<T> type, Predicate<T> p) throws Exception {
        Object[] f = {null};
        // Polls until some showing window holds a match; a match in a later window of
        // Window.getWindows replaces one found in an earlier window.
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                Object c = w.isShowing() ? find(w, type, p) : null;
                f[0] = c != null ? c : f[0];
            }
            return f[0] != null;
        });
        return (T) f[0];
    }

    static Object find(Component c, Class type, Predicate p) {
        // Depth first: the component itself wins, otherwise the first match among its children in
        // order.
        Object f = type.isInstance(c) && p.test(c) ? c : null;
        for (Component k : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
            f = f != null ? f : find(k, type, p);
        }
        return f;
    }

    /** Waits till the button's dialog closes, unless it opens one. */
    static void click(String text, boolean opens) throws Exception {
        JButton b = find(JButton.class, x -> text.equals(x.getText()) && x.isEnabled());
        // Clicked on the event thread; with opens false the helper then waits until the button no
        // longer shows, meaning its dialog has closed.
        EventQueue.invokeLater(b::doClick);
        waitFor(() -> opens || !b.isShowing());
    }

    /** Field i's value in the last certificate dialog. */
    static String field(int i) throws Exception {
        JList l = find(JList.class, x -> true);
        // The selection is made on the event thread and finished before the text area is read.
        EventQueue.invokeAndWait(() -> l.setSelectedIndex(i));
        return find(JTextArea.class, x -> true).getText();
    }

    static void grants(String button) throws Exception {
        // home is the test home from PluginTestSupport, which code with full rights reads back as
        // user.home.
        String c = cert("root"), h = "" + home;
        Viewer v = open(site(c, "root.pem"));
        click(button, false);
        assertEquals(h, r(v));
        // A second site signed with the same certificate must reach the same result without any
        // click.
        assertEquals(h, r(open(site(c, "root.pem"))));
    }

    @Test
    void grantThisSessionIsNotAskedAgainInThisJvm() throws Exception {
        grants("Grant this session");
    }

    @Test
    void grantAlwaysIsSavedInJpicertsAndNotAskedAgain() throws Exception {
        grants("Grant always");
        assertTrue(Files.exists(home.resolve(".java/jpicerts")));
    }

    @Test
    void dialogNamesSignerAndIssuerMoreInfoWalksChainDenySandboxes() throws Exception {
        Viewer v = open(site(cert("root"), "root.pem"));
        String m = (String) find(JOptionPane.class, x -> true).getMessage();
        // The message names the signer's CN and the issuer's organisation.
        assertTrue(m.contains("\"Signer\"?") && m.contains("by \"TestCA\"."), m);
        click("More Info", true);
        // Row 6 of the details list holds the subject name; the list has 8 rows.
        assertEquals("CN=Signer", field(6));
        assertEquals(8, find(JList.class, x -> true).getModel().getSize());
        click("Issuer", true);
        // In the issuer's dialog the Issuer button is disabled, since root is the last certificate
        // of the chain.
        find(JButton.class, x -> "Issuer".equals(x.getText()) && !x.isEnabled());
        assertEquals("CN=Root, O=TestCA", field(6));
        // The two OK clicks close the issuer and signer detail dialogs, leaving the trust prompt
        // for Deny.
        click("OK", false);
        click("OK", false);
        click("Deny", false);
        // Denied code runs sandboxed, so the read fails.
        assertEquals("no", r(v));
    }

    @Test
    void anInstalledOptionalPackageIsInstalledCodeItsSignerIsNotAsked() throws Exception {
        URL signed = site(cert("root"), "root.pem");
        Path ext = Files.createDirectories(home.resolve(".java/ext")), s = Files.createTempDirectory("site");
        try (InputStream in = new URL(signed, "a.jar").openStream()) {
            // The signed jar goes into the installed optional package folder.
            Files.copy(in, ext.resolve("a.jar"));
        }
        // An empty jar whose manifest only declares that it needs extension a; the applet class
        // comes from the installed copy.
        new JarOutputStream(Files.newOutputStream(s.resolve("b.jar")), man("Extension-List: a\na-Extension-Name: a\n")).close();
        Viewer v = new Page().run(new URL(serve(s), "p"), "code=a.A", "archive=b.jar", "width=9", "height=9");
        // Full rights without any click at all.
        assertEquals("" + home, r(v));
    }

    @Test
    void aCachedUnsignedJarDoesNotShareTheSignedJarsGrant() throws Exception {
        jar(d, "b.jar", null, "b.B", "package b; public class B {}");
        // a.jar comes relative to the signed site and b.jar by absolute URL from a second server
        // over d, where b.jar was built unsigned.
        Viewer v = new Page().run(new URL(site(cert("root"), "root.pem"), "p"), "code=a.A", "cache_option=Plugin",
            "cache_archive=a.jar," + serve(d) + "b.jar", "width=9", "height=9");
        click("Grant this session", false);
        assertEquals("" + home, r(v));
        // Even after the grant, the unsigned class lacks AllPermission.
        assertFalse(v.getApplet().getClass().getClassLoader().loadClass("b.B").getProtectionDomain()
            .implies(new java.security.AllPermission()));
    }

    @Test
    void untrustedExpiredBrokenOrUnsignedRunSandboxedWithoutAsking() throws Exception {
        // Issued by root with a start three days back and a one-day validity, so it expired two
        // days ago.
        String e = cert("root -startdate -3d -validity 1");
        // In order: a chain ending in the untrusted fake root, the expired certificate under root,
        // the expired certificate as its own issuer, a root-signed certificate with fake as
        // issuer, a certificate issued by ee, and the unsigned a.jar served straight from d.
        for (URL s : new URL[] {site(cert("fake"), "fake.pem"), site(e, "root.pem"), site(e, e), site(cert("root"), "fake.pem"),
                                site(cert("ee"), "e.pem"), serve(d)}) {
            // Each must run without a dialog and be refused the read.
            assertEquals("no", r(open(s)));
        }
    }
}
