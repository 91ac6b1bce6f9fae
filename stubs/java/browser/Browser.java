/*
 * Stand-in for the web browser that hosts the plug-in: it does the browser's part and no more.
 * It reads a page (a file or a URL), and runs each <applet>, <object> or <embed> tag of it in
 * one window through the plug-in's AppletViewer. Status and document requests go to the window
 * title and standard output. Closing the window stops and closes the applets and ends the program.
 *
 * Usage: browser.Browser PAGE [PROXY_TYPE [PROXY_HOST:PORT [BYPASS_LIST]]]
 */
package browser;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sun.plugin.ActivatorAppletContext;
import sun.plugin.AppletViewer;

public class Browser {
    private static final Pattern TAG = Pattern.compile(
        "<(applet|object|embed)\\b([^>]*)>(.*?)(</\\1\\s*>|(?=<(?:applet|object|embed)\\b)|\\z)",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTR = Pattern.compile(
        "([\\w.-]+)\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)");

    /** Ends the program this long after the window closes, at the latest. */
    private static final int CLOSE_TIMEOUT = 5000;

    /** The applet tags of a page: each one's attributes and params, lower-case names. */
    static List<Map<String, String>> parse(String html) {
        List<Map<String, String>> tags = new ArrayList<>();
        Matcher m = TAG.matcher(html);
        while (m.find()) {
            Map<String, String> atts = attributes(m.group(2));
            Matcher p = PARAM.matcher(m.group(3));
            while (p.find()) {
                Map<String, String> param = attributes(p.group(1));
                if (param.get("name") != null && param.get("value") != null) {
                    atts.put(param.get("name").toLowerCase(), param.get("value"));
                }
            }
            tags.add(atts);
        }
        return tags;
    }

    private static Map<String, String> attributes(String s) {
        Map<String, String> atts = new HashMap<>();
        Matcher a = ATTR.matcher(s);
        while (a.find()) {
            String v = a.group(2);
            if (v.startsWith("\"") || v.startsWith("'")) {
                v = v.substring(1, v.length() - 1);
            }
            atts.put(a.group(1).toLowerCase(), v);
        }
        return atts;
    }

    public static class Context extends ActivatorAppletContext {
        private final Frame frame;

        public Context(Frame frame) {
            this.frame = frame;
        }

        public void showDocument(URL url) {
            showDocument(url, "_self");
        }

        public void showDocument(URL url, String target) {
            System.out.println("showDocument: " + url + " " + target);
        }

        public void showStatus(String status) {
            System.out.println("status: " + status);
            frame.setTitle(status);
        }
    }

    public static class Viewer extends AppletViewer {
        private final Map<String, String> tag;

        public Viewer(ActivatorAppletContext context, Map<String, String> tag) {
            super(context);
            this.tag = tag;
            tag.forEach(this::setParameter); // the attribute table, as init hands it to HTMLInstaller
        }

        protected String getParameterFromHTML(String name) {
            return tag.get(name);
        }

        public Dimension getPreferredSize() {
            return new Dimension(getWidth(), getHeight());
        }

        /** Reads the tag's codebase; a serialized object (java_object or object) is streamed from it. */
        public void initProperties() {
            super.initProperties();
            String ser = getSerializedObject();
            if (getCode() == null && ser != null) {
                try {
                    load(new URL(getCodeBase(), ser).openStream());
                } catch (IOException e) {
                    showAppletStatus("cannot read " + ser + ": " + e);
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: browser PAGE [PROXY_TYPE [PROXY_HOST:PORT [BYPASS_LIST]]]");
            System.exit(2);
        }
        System.loadLibrary("TrustDecider");
        AppletViewer.loadPropertiesFiles();
        AppletViewer.initEnvironment(args.length > 1 ? Integer.parseInt(args[1]) : 0,
                                     args.length > 2 ? args[2] : "",
                                     args.length > 3 ? args[3] : "");
        if (!AppletViewer.javaEnabled) {
            System.exit(1);
        }
        URL page = args[0].matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*")
            ? new URL(args[0]) : new File(args[0]).getAbsoluteFile().toURI().toURL();
        String html;
        try (InputStream in = page.openStream()) {
            html = new String(in.readAllBytes(), "ISO-8859-1");
        }

        Frame frame = new Frame(page.toString());
        frame.setLayout(new FlowLayout());
        Context context = new Context(frame);
        List<Viewer> viewers = new ArrayList<>();
        for (Map<String, String> tag : parse(html)) {
            Viewer viewer = new Viewer(context, tag);
            viewer.setDocumentBase(page);
            viewer.initProperties();
            frame.add(viewer);
            viewers.add(viewer);
        }
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                new Thread(() -> {
                    for (Viewer viewer : viewers) {
                        viewer.appletStop();
                        viewer.onClose(CLOSE_TIMEOUT);
                    }
                    for (Viewer viewer : viewers) {
                        try {
                            viewer.getAppletHandlerThread().join(CLOSE_TIMEOUT);
                        } catch (InterruptedException ie) {
                        }
                    }
                    frame.dispose();
                    System.exit(0);
                }).start();
            }
        });
        frame.pack();
        frame.setVisible(true);
        for (Viewer viewer : viewers) {
            viewer.init();
            viewer.appletStart();
        }
    }
}
