/*
 * Runs applets with the plug-in set to a manual proxy (type 1) that is a small relay in this JVM.
 * It checks what goes through the proxy, the proxy password dialog, cookies and RMI tunnelling.
 * The relay records every request head in heads. It answers plain GET requests itself, acting as
 * the server at SRV, and tunnels CONNECT to the real target. Applet A fetches each URL of its u
 * parameter and appends the text, an RMI list count or the exception to its field o, which run
 * returns.
 */
package sun.plugin;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.*;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.util.*;
import java.util.List;
import javax.swing.*;
import org.junit.jupiter.api.*;

class ProxyTest {
    static final String SRV = "http://127.0.0.1:1/"; // only the proxy answers for it
    /**
     * A Vector, because every relay thread adds to it.
     */
    static List<String> heads = new Vector<>();
    static URL site;

    @BeforeAll
    static void start() throws Exception {
        ServerSocket ss = new ServerSocket(0, 9, InetAddress.getLoopbackAddress());
        // Accepts forever on its own thread and gives each connection a thread of its own.
        new Thread(() -> { for (;;) try { Socket c = ss.accept(); new Thread(() -> relay(c)).start(); } catch (IOException e) { } }).start();
        // localhost is in the override list, so the served jar is fetched directly while SRV goes
        // through the relay.
        PluginTestSupport.startPlugin(1, "127.0.0.1:" + ss.getLocalPort(), "x.org, localhost", null);
        var dir = Files.createTempDirectory("site");
        PluginTestSupport.jar(dir, "a.jar", null, "A", "public class A extends java.applet.Applet { public String o = \"\";"
            + " public void init() { for (String u : getParameter(\"u\").split(\" \")) try { o += u.startsWith(\"rmi\")"
            + " ? java.rmi.Naming.list(u).length + \";\" : new String(new java.net.URL(u).openStream().readAllBytes());"
            + " } catch (Exception e) { o += e; } } }");
        site = new URL(PluginTestSupport.serve(dir).toString().replace("127.0.0.1", "localhost"));
    }

    // the proxy: tunnels CONNECT; answers GET itself as SRV's server: says whether cookie c
    // came, /c sets it, /a needs name u, password p
    static void relay(Socket c) {
        try (c; InputStream in = c.getInputStream(); OutputStream out = c.getOutputStream()) {
            String head = "";
            // Reads single bytes up to the blank line, so only the request line and headers are
            // consumed.
            for (int b; !head.endsWith("\r\n\r\n") && (b = in.read()) >= 0; ) head += (char) b;
            heads.add(head);
            // w[1] is the full URL for GET and host:port for CONNECT.
            String[] w = head.split(" ");
            if (w[0].equals("GET")) {
                // A path ending in /a without the Basic credential the relay looks for gets a 407
                // with a challenge. Everything else gets 200, a cookie for Path=/c, and "true;" or
                // "false;" saying whether c=1 came.
                out.write((w[1].endsWith("/a") && !head.contains("Basic dTpw") ? "HTTP/1.0 407 A\r\nProxy-Authenticate: Basic realm=r\r\n\r\n"
                    : "HTTP/1.0 200 OK\r\nSet-Cookie: c=1; Path=/c\r\n\r\n" + head.contains("c=1") + ";").getBytes());
                return;
            }
            // The "//" prefix makes host:port parse as the authority.
            URI u = URI.create("//" + w[1]);
            try (Socket s = new Socket(u.getHost(), u.getPort())) {
                // The tunnel is confirmed first. One thread then copies client to target, and this
                // one copies target back until it closes.
                out.write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
                new Thread(() -> { try { in.transferTo(s.getOutputStream()); } catch (IOException e) { } }).start();
                s.getInputStream().transferTo(out);
            }
        } catch (IOException e) { }
    }

    // runs the applet on the urls, answering the password dialog with the buttons
    static String run(String urls, String... buttons) throws Exception {
        // The u parameter holds the URLs separated by spaces.
        var v = new PluginTestSupport.Page().run(new URL(site, "p"), "code=A", "archive=a.jar", "u=" + urls);
        for (String b : buttons) {
            List<Component> all = new ArrayList<>();
            // Waits until some window is showing and collects every component of every showing
            // window.
            PluginTestSupport.waitFor(() -> { for (Window w : Window.getWindows()) if (w.isShowing()) add(w, all); return all.size() > 0; });
            // JPasswordField is itself a JTextField, so the inner check gives it "p" and every
            // other text field gets "u".
            for (Component c : all) if (c instanceof JTextField t) t.setText(c instanceof JPasswordField ? "p" : "u");
            // Clicks each button whose label is the one asked for.
            for (Component c : all) if (c instanceof JButton k && k.getText().equals(b)) k.doClick();
        }
        PluginTestSupport.waitFor(v::isActive);
        // o is an instance field, so it is read from the applet object.
        return (String) v.getApplet().getClass().getField("o").get(v.getApplet());
    }

    static void add(Component c, List<Component> all) {
        all.add(c);
        if (c instanceof Container k) for (Component d : k.getComponents()) add(d, all);
    }

    @Test
    void connectionsGoThroughTheProxyButBypassedHostsGoDirect() throws Exception {
        // No cookie was sent, so the answer is "false;". The relay saw the full SRV URL in a GET,
        // and no head names localhost, so the jar bypassed the proxy.
        assertEquals("false;", run(SRV + "r"));
        assertTrue(("" + heads).contains("GET " + SRV + "r ") && !("" + heads).contains("localhost:"));
        URL w = new URL("http://w/");
        // Type 1 built with an empty host gives no proxy. Type 3 takes http.proxyHost with port
        // 80, printed as an unresolved address.
        assertEquals(Proxy.NO_PROXY, new ActivatorProxyHandler(1, "", "").getProxy(w));
        System.setProperty("http.proxyHost", "h"); // the system's proxy setting here
        assertEquals("HTTP @ h/<unresolved>:80", "" + new ActivatorProxyHandler(3, "", "").getProxy(w));
    }

    @Test
    void aProxyPasswordComesFromTheDialogAndCancelGivesUp() throws Exception {
        // Cancel leaves the 407 for the applet, whose exception text holds " 407 ". OK sends the
        // typed name and password and gets the normal answer.
        assertTrue(run(SRV + "a", "Cancel").contains(" 407 "));
        assertEquals("false;", run(SRV + "a", "OK"));
    }

    @Test
    void cookiesGoBackToTheServerThatSetThem() throws Exception {
        // The first request carries no cookie (false) and gets c=1 for Path=/c, and the second
        // request to the same path sends it back (true).
        assertEquals("false;true;", run(SRV + "c " + SRV + "c"));
    }

    @Test
    void rmiClientSocketsTunnelThroughTheProxy() throws Exception {
        // Opening and closing a socket picks a free port for the registry.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        LocateRegistry.createRegistry(port);
        // An empty registry lists 0 names, and the CONNECT head shows the RMI socket went through
        // the tunnel.
        assertEquals("0;", run("rmi://127.0.0.1:" + port + "/"));
        assertTrue(("" + heads).contains("CONNECT 127.0.0.1:" + port));
    }
}
