/*
 * Shared helpers for the plug-in tests. startPlugin does the plug-in's start-up once per JVM with
 * a fresh user home, and jar compiles source text with the system compiler into a jar. serve
 * publishes a folder over loopback http with conditional GET, Page records the status lines and
 * document requests a viewer sends, and waitFor polls. A usual test calls startPlugin, jars into a
 * folder, serves it, runs a tag with Page.run against a page URL under it, then waits on the
 * viewer or on the statuses.
 */
package sun.plugin;

import java.awt.Frame;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import com.sun.net.httpserver.HttpServer;

import browser.Browser;

/** Test helpers: applets compiled at run time, served over http from this machine, run as the stand-in browser runs them. */
public class PluginTestSupport {
    /**
     * Null until the first startPlugin, and it also marks that start-up has happened.
     */
    public static Path home;

    /** Does the browser's start-up once for this JVM, with user.home in a folder of its own. */
    public static synchronized void startPlugin(int ptype, String phost, String pURLs, String userProperties) throws IOException {
        // Later calls return here whatever their arguments, so the first caller's proxy type,
        // hosts and properties hold for the whole JVM.
        if (home != null) {
            return;
        }
        home = Files.createTempDirectory("home");
        // user.home must point at the fresh folder before the property files are loaded, so the
        // optional ~/.java/properties written below is the one read.
        System.setProperty("user.home", home.toString());
        if (userProperties != null) {
            Files.createDirectories(home.resolve(".java"));
            Files.writeString(home.resolve(".java/properties"), userProperties);
        }
        System.loadLibrary("TrustDecider");
        // Properties are loaded before the environment is set up with the proxy type, proxy host
        // and override list.
        AppletViewer.loadPropertiesFiles();
        AppletViewer.initEnvironment(ptype, phost, pURLs);
    }

    /** Compiles the sources (class name to text) against the plug-in and jars them; the manifest may be null. */
    public static Path jar(Path dir, String name, Manifest manifest, String... classAndSource) throws IOException {
        // Each call uses new temporary source and class folders, so classes from earlier calls are
        // not packed in again.
        Path src = Files.createTempDirectory("src");
        Path out = Files.createTempDirectory("classes");
        // The compile class path is the test class path plus the target folder itself.
        List<String> args = new ArrayList<>(List.of("-nowarn", "-d", out.toString(), "-cp",
            System.getProperty("java.class.path") + java.io.File.pathSeparator + dir));
        // Arguments come as pairs of class name and source, e.g. "app.Hello" is written to
        // app/Hello.java.
        for (int i = 0; i < classAndSource.length; i += 2) {
            Path f = src.resolve(classAndSource[i].replace('.', '/') + ".java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, classAndSource[i + 1]);
            args.add(f.toString());
        }
        // Null streams send compiler messages to the standard streams, and a nonzero result
        // throws.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IOException("compile failed");
        }
        Path jar = dir.resolve(name);
        // With a null manifest the jar is written without a manifest entry.
        try (JarOutputStream jos = manifest == null ? new JarOutputStream(Files.newOutputStream(jar))
                                                    : new JarOutputStream(Files.newOutputStream(jar), manifest);
             var files = Files.walk(out)) {
            // Every regular file under the class folder is packed, including nested and extra
            // classes.
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Entry names are relative with forward slashes, e.g. app/Hello.class.
                jos.putNextEntry(new JarEntry(out.relativize(p).toString().replace('\\', '/')));
                jos.write(Files.readAllBytes(p));
                jos.closeEntry();
            }
        }
        return jar;
    }

    /** The paths served with their content, in order (a 304 answer is not one). */
    public static final List<String> served = Collections.synchronizedList(new ArrayList<>());

    /** Serves a folder over http on the loopback address, with Last-Modified and 304 answers; the URL of its root is returned. */
    public static URL serve(Path dir) throws IOException {
        // Port 0 lets the system choose a free port, read back below for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The request path without its leading slash is resolved in the folder, e.g.
            // /pkg/raw.jar becomes dir/pkg/raw.jar.
            Path f = dir.resolve(ex.getRequestURI().getPath().substring(1));
            String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
            if (!Files.isRegularFile(f)) {
                ex.sendResponseHeaders(404, -1);
            } else if (since != null && Files.getLastModifiedTime(f).toInstant().getEpochSecond()
                       <= ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond()) {
                ex.sendResponseHeaders(304, -1);
            } else {
                // Only full 200 answers are recorded; 404 and 304 are not.
                served.add(ex.getRequestURI().getPath());
                ex.getResponseHeaders().add("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                    Files.getLastModifiedTime(f).toInstant().atZone(ZoneOffset.UTC)));
                byte[] b = Files.readAllBytes(f);
                ex.sendResponseHeaders(200, b.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(b);
                }
            }
            // Also ends the 404 and 304 exchanges, which open no body stream.
            ex.close();
        });
        server.start();
        // The root URL ends in a slash, so new URL(site, "page.html") resolves inside the served
        // folder.
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** The stand-in browser's window and context, with the status lines it was shown. */
    public static class Page extends Browser.Context {
        public final Frame frame;
        public final List<String> statuses = new ArrayList<>();

        public Page(Frame frame) {
            super(frame);
            this.frame = frame;
        }

        public Page() {
            this(new Frame());
        }

        /**
         * Each status is kept before being passed on, so tests can search the list afterwards.
         */
        public synchronized void showStatus(String status) {
            statuses.add(status);
            super.showStatus(status);
        }

        public synchronized void showDocument(URL url, String target) {
            // Document requests go into the same list, with "document", the URL and the target.
            statuses.add("document " + url + " " + target);
            super.showDocument(url, target);
        }

        /** Makes a viewer for a tag ("name=value" pairs) of a page at pageUrl, and runs its init and start. */
        public Browser.Viewer run(URL pageUrl, String... nameValue) {
            // Each pair is split at its first '=', so values may hold '='. A later duplicate name
            // replaces an earlier one, and a pair without '=' throws.
            Map<String, String> tag = new HashMap<>();
            for (String nv : nameValue) {
                tag.put(nv.substring(0, nv.indexOf('=')), nv.substring(nv.indexOf('=') + 1));
            }
            // The document base is set before initProperties, and the viewer is in the frame
            // before init and appletStart run.
            Browser.Viewer viewer = new Browser.Viewer(this, tag);
            viewer.setDocumentBase(pageUrl);
            viewer.initProperties();
            frame.add(viewer);
            viewer.init();
            viewer.appletStart();
            return viewer;
        }
    }

    /**
     * Checks up to 200 times with 50 ms sleeps, about 10 s, and then once more, so a condition
     * that turns true at the last moment still passes.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
